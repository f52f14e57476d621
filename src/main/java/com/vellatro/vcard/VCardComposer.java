package com.vellatro.vcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Composes vCard 3.0 text for raw contacts, one card per raw contact, from their
 * RawContactsEntity rows: CRLF line ends, lines folded at 75 octets, text values escaped.
 */
public class VCardComposer {
    private static final String CRLF = "\r\n";
    private static final int MAX_LINE_OCTETS = 75;

    private final ContentResolver mResolver;
    /** Raw contact ids still to compose, each once. */
    private final List<Long> mIds = new ArrayList<Long>();
    private int mPosition;
    private Uri mEntityUri;
    private String mErrorReason;

    /**
     * The vcardType and careHandlerErrors are accepted for the callers' sake; the output is
     * always vCard 3.0.
     */
    public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
        mResolver = context.getContentResolver();
    }

    /**
     * Queries contentUri for the raw contact ids (column _id) to compose. Returns false, with
     * getErrorReason set, when the query fails or matches nothing; isAfterLast is then true.
     */
    public boolean init(Uri contentUri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, Uri contentUriForRawContactsEntity) {
        mIds.clear();
        mPosition = 0;
        mEntityUri = contentUriForRawContactsEntity != null ? contentUriForRawContactsEntity
                : RawContactsEntity.CONTENT_URI;
        Cursor cursor;
        try {
            cursor = mResolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            mErrorReason = "Query failed: " + e.getMessage();
            return false;
        }
        if (cursor == null) {
            mErrorReason = "Query failed: no cursor for " + contentUri;
            return false;
        }
        // RawContactsEntity gives one row per data row, so ids repeat.
        Set<Long> ids = new LinkedHashSet<Long>();
        try {
            int column = Math.max(cursor.getColumnIndex(RawContacts._ID), 0);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(column));
            }
        } finally {
            cursor.close();
        }
        mIds.addAll(ids);
        if (mIds.isEmpty()) {
            mErrorReason = "No contact matches " + selection;
            return false;
        }
        return true;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    /** True when every raw contact found by init has been composed, or init failed. */
    public boolean isAfterLast() {
        return mPosition >= mIds.size();
    }

    /**
     * Returns the card of the current raw contact and moves to the next; null after the last
     * one or when its rows cannot be read.
     */
    public String createOneEntry() {
        if (isAfterLast()) {
            return null;
        }
        long id = mIds.get(mPosition++);
        Cursor cursor = mResolver.query(mEntityUri, null, RawContactsEntity._ID + "=?",
                new String[] {Long.toString(id)}, null);
        if (cursor == null) {
            mErrorReason = "Query failed: no cursor for " + mEntityUri;
            return null;
        }
        List<ContentValues> rows = new ArrayList<ContentValues>();
        try {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return compose(rows);
    }

    /** Builds the card text from the rows of one raw contact. */
    private static String compose(List<ContentValues> rows) {
        StringBuilder sb = new StringBuilder();
        appendLine(sb, "BEGIN", "VCARD");
        appendLine(sb, "VERSION", "3.0");
        String uid = rows.isEmpty() ? null : rows.get(0).getAsString(RawContacts.SYNC2);
        if (!TextUtils.isEmpty(uid)) {
            appendLine(sb, "UID", escape(uid));
        }
        // FN and N are required by RFC 2426, so they are written even when empty.
        ContentValues name = new ContentValues();
        for (ContentValues row : rows) {
            if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(RawContactsEntity.MIMETYPE))) {
                name = row;
                break;
            }
        }
        appendLine(sb, "FN", escape(name.getAsString(StructuredName.DISPLAY_NAME)));
        appendLine(sb, "N", structured(name, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
                StructuredName.MIDDLE_NAME, StructuredName.PREFIX, StructuredName.SUFFIX));
        for (ContentValues row : rows) {
            appendField(sb, row);
        }
        appendLine(sb, "END", "VCARD");
        return sb.toString();
    }

    /** Appends the lines of one data row other than the name; unknown kinds are left out. */
    private static void appendField(StringBuilder sb, ContentValues row) {
        String mimeType = row.getAsString(RawContactsEntity.MIMETYPE);
        if (mimeType == null) {
            return;
        }
        // data2 holds the TYPE of every kind read here.
        Integer type = row.getAsInteger(Phone.TYPE);
        switch (mimeType) {
            case Phone.CONTENT_ITEM_TYPE:
                appendLine(sb, "TEL" + typeParameter(phoneTypes(type)), escapedOrNull(row, Phone.NUMBER));
                break;
            case Email.CONTENT_ITEM_TYPE:
                appendLine(sb, "EMAIL" + typeParameter(homeOrWork(type, Email.TYPE_HOME, Email.TYPE_WORK)),
                        escapedOrNull(row, Email.ADDRESS));
                break;
            case StructuredPostal.CONTENT_ITEM_TYPE:
                String address = structured(row, StructuredPostal.POBOX, null, StructuredPostal.STREET,
                        StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE,
                        StructuredPostal.COUNTRY);
                appendLine(sb, "ADR" + typeParameter(homeOrWork(type, StructuredPostal.TYPE_HOME,
                        StructuredPostal.TYPE_WORK)), address.replace(";", "").isEmpty() ? null : address);
                break;
            case Organization.CONTENT_ITEM_TYPE:
                String department = row.getAsString(Organization.DEPARTMENT);
                String org = TextUtils.isEmpty(department) ? escapedOrNull(row, Organization.COMPANY)
                        : structured(row, Organization.COMPANY, Organization.DEPARTMENT);
                appendLine(sb, "ORG", org);
                appendLine(sb, "TITLE", escapedOrNull(row, Organization.TITLE));
                break;
            case Note.CONTENT_ITEM_TYPE:
                appendLine(sb, "NOTE", escapedOrNull(row, Note.NOTE));
                break;
            case Nickname.CONTENT_ITEM_TYPE:
                appendLine(sb, "NICKNAME", escapedOrNull(row, Nickname.NAME));
                break;
            case Website.CONTENT_ITEM_TYPE:
                appendLine(sb, "URL", row.getAsString(Website.URL));
                break;
            case Event.CONTENT_ITEM_TYPE:
                if (type != null && type == Event.TYPE_BIRTHDAY) {
                    appendLine(sb, "BDAY", row.getAsString(Event.START_DATE));
                }
                break;
            default:
                break;
        }
    }

    /** The TYPE values of a Phone type; TYPE_OTHER and unknown types get none. */
    private static String phoneTypes(Integer type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case Phone.TYPE_MOBILE:
                return "CELL";
            case Phone.TYPE_FAX_HOME:
                return "HOME,FAX";
            case Phone.TYPE_FAX_WORK:
                return "WORK,FAX";
            case Phone.TYPE_OTHER_FAX:
                return "FAX";
            default:
                return homeOrWork(type, Phone.TYPE_HOME, Phone.TYPE_WORK);
        }
    }

    private static String homeOrWork(Integer type, int home, int work) {
        return type == null ? null : type == home ? "HOME" : type == work ? "WORK" : null;
    }

    private static String typeParameter(String types) {
        return types == null ? "" : ";TYPE=" + types;
    }

    /** The escaped components joined with ';'; a null column stands for an empty component. */
    private static String structured(ContentValues row, String... columns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            sb.append(i > 0 ? ";" : "").append(columns[i] == null ? "" : escape(row.getAsString(columns[i])));
        }
        return sb.toString();
    }

    private static String escapedOrNull(ContentValues row, String column) {
        String value = row.getAsString(column);
        return TextUtils.isEmpty(value) ? null : escape(value);
    }

    /** Escapes a text value: backslash, semicolon, comma and line breaks. */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
    }

    /**
     * Appends "name:value" with CRLF, folded so that no line exceeds 75 octets of UTF-8; a null
     * value appends nothing.
     */
    private static void appendLine(StringBuilder sb, String name, String value) {
        if (value == null) {
            return;
        }
        String line = name + ":" + value;
        int octets = 0;
        for (int i = 0; i < line.length(); ) {
            int codePoint = line.codePointAt(i);
            String character = new String(Character.toChars(codePoint));
            int length = character.getBytes(StandardCharsets.UTF_8).length;
            if (octets + length > MAX_LINE_OCTETS) {
                sb.append(CRLF).append(' ');
                octets = 1;
            }
            sb.append(character);
            octets += length;
            i += Character.charCount(codePoint);
        }
        sb.append(CRLF);
    }
}
