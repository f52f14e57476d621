/*
 * Collects the properties of one parsed card and turns them into contacts-provider inserts.
 * addProperty is called once per property and sorts each into pending state. The first FN and the
 * first N are kept aside, while other known kinds become ContentValues rows in mRows, and ORG and
 * TITLE share one Organization row. constructInsertOperations is meant to run after all properties
 * are in. It builds the name row from the kept N and FN, then appends one raw-contact insert
 * followed by one data insert per row.
 */
package com.vellatro.vcard;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The contact of one parsed card: its fields as ContactsContract data rows, ready to be
 * inserted.
 */
public class VCardEntry {
    /**
     * When null, the raw contact is inserted without an account name and account type.
     */
    private final Account mAccount;
    /** Data rows other than the name, in card order. */
    private final List<ContentValues> mRows = new ArrayList<ContentValues>();
    private String mDisplayName;
    /**
     * The components of the first N property in card order: family, given, middle, prefix, suffix.
     */
    private List<String> mNameParts;
    /**
     * The same object also sits in mRows, so later puts into it change the row that gets inserted.
     */
    private ContentValues mOrganization;

    VCardEntry(Account account) {
        mAccount = account;
    }

    /** Takes in one property; unknown ones and ones with an empty value are ignored. */
    void addProperty(VCardProperty property) {
        List<String> parts = property.getValues();
        // A property whose components are all blank, e.g. N:;;;; joining to an empty string, is
        // dropped before any row is made.
        if (TextUtils.join("", parts).trim().isEmpty()) {
            return;
        }
        String value = property.getValue();
        Set<String> types = property.getParameters("TYPE");
        switch (property.getName()) {
            case "FN":
                if (mDisplayName == null) {
                    mDisplayName = value;
                }
                break;
            case "N":
                if (mNameParts == null) {
                    mNameParts = parts;
                }
                break;
            case "TEL":
                ContentValues phone = addRow(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, value);
                phone.put(Phone.TYPE, phoneType(types));
                break;
            case "EMAIL":
                ContentValues email = addRow(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, value);
                email.put(Email.TYPE, homeWorkOther(types, Email.TYPE_HOME, Email.TYPE_WORK,
                        Email.TYPE_OTHER));
                break;
            case "ADR":
                // post office box; extended address (dropped); street; city; region; code; country
                ContentValues postal = addRow(StructuredPostal.CONTENT_ITEM_TYPE,
                        StructuredPostal.POBOX, part(parts, 0));
                // part returns null past the end of the list and put skips null or empty values.
                // So a short ADR like ;;Main St sets only the street and leaves the city and later
                // columns unset.
                put(postal, StructuredPostal.STREET, part(parts, 2));
                put(postal, StructuredPostal.CITY, part(parts, 3));
                put(postal, StructuredPostal.REGION, part(parts, 4));
                put(postal, StructuredPostal.POSTCODE, part(parts, 5));
                put(postal, StructuredPostal.COUNTRY, part(parts, 6));
                postal.put(StructuredPostal.TYPE, homeWorkOther(types, StructuredPostal.TYPE_HOME,
                        StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER));
                break;
            case "ORG":
                // Both lines fill the same row. A second ORG overwrites the company and department
                // of the first, while its empty components keep the earlier values.
                put(organization(), Organization.COMPANY, part(parts, 0));
                put(organization(), Organization.DEPARTMENT, part(parts, 1));
                break;
            case "TITLE":
                // TITLE lands in the shared Organization row whether it comes before or after ORG.
                put(organization(), Organization.TITLE, value);
                break;
            case "NOTE":
                addRow(Note.CONTENT_ITEM_TYPE, Note.NOTE, value);
                break;
            case "NICKNAME":
                addRow(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, value);
                break;
            case "URL":
                addRow(Website.CONTENT_ITEM_TYPE, Website.URL, value);
                break;
            case "BDAY":
                // The card's date text is stored in START_DATE as it is; no date format conversion
                // happens here.
                addRow(Event.CONTENT_ITEM_TYPE, Event.START_DATE, value)
                        .put(Event.TYPE, Event.TYPE_BIRTHDAY);
                break;
            default:
                break;
        }
    }

    /**
     * Appends one RawContacts insert for the account, with sourceId, etag and uid in SOURCE_ID,
     * SYNC1 and SYNC2, and then one Data insert per field, each referring back to that raw
     * contact's index in the list. All are made as the sync adapter, so nothing becomes dirty.
     */
    public ArrayList<ContentProviderOperation> constructInsertOperations(ContentResolver resolver,
            ArrayList<ContentProviderOperation> operationList, String sourceId, String etag, String uid) {
        // The raw-contact insert sits at this index. The back references below therefore point to
        // it even when the list already holds operations for other cards.
        int rawContactIndex = operationList.size();
        ContentProviderOperation.Builder rawContact = ContentProviderOperation
                .newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                .withValue(RawContacts.SOURCE_ID, sourceId)
                .withValue(RawContacts.SYNC1, etag)
                .withValue(RawContacts.SYNC2, uid);
        if (mAccount != null) {
            rawContact.withValue(RawContacts.ACCOUNT_NAME, mAccount.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, mAccount.type);
        }
        operationList.add(rawContact.build());

        List<ContentValues> rows = new ArrayList<ContentValues>();
        // The name row goes first, ahead of the other rows, which keep card order.
        ContentValues name = nameRow();
        if (name != null) {
            rows.add(name);
        }
        rows.addAll(mRows);
        // When the batch is applied, the RAW_CONTACT_ID back reference is filled with the id
        // returned by the raw-contact insert at rawContactIndex.
        for (ContentValues row : rows) {
            operationList.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                    .withValues(row)
                    .withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
                    .build());
        }
        return operationList;
    }

    /**
     * The StructuredName row from N and FN, or null when the card has neither. Without FN the
     * display name is made from the parts of N.
     */
    private ContentValues nameRow() {
        if (mNameParts == null && mDisplayName == null) {
            return null;
        }
        // An FN without N uses an empty list, so every name part comes out null and only the
        // display name is set.
        List<String> parts = mNameParts != null ? mNameParts : new ArrayList<String>();
        String displayName = mDisplayName;
        if (displayName == null) {
            // prefix given middle family suffix
            StringBuilder sb = new StringBuilder();
            // Example: N:Doe;John;Q;Dr;Jr without FN gives "Dr John Q Doe Jr". Empty parts are
            // skipped without leaving double spaces.
            for (int index : new int[] {3, 1, 2, 0, 4}) {
                if (!TextUtils.isEmpty(part(parts, index))) {
                    sb.append(sb.length() > 0 ? " " : "").append(part(parts, index));
                }
            }
            displayName = sb.toString();
        }
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        put(row, StructuredName.DISPLAY_NAME, displayName);
        put(row, StructuredName.FAMILY_NAME, part(parts, 0));
        put(row, StructuredName.GIVEN_NAME, part(parts, 1));
        put(row, StructuredName.MIDDLE_NAME, part(parts, 2));
        put(row, StructuredName.PREFIX, part(parts, 3));
        put(row, StructuredName.SUFFIX, part(parts, 4));
        return row;
    }

    /** The one Organization row that ORG and TITLE share, added on first use. */
    private ContentValues organization() {
        if (mOrganization == null) {
            // The null company is skipped, so the row starts with only its MIME type. It joins
            // mRows at once, so its position follows the first ORG or TITLE.
            mOrganization = addRow(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, null);
        }
        return mOrganization;
    }

    /** Adds a data row of the given MIME type holding one value. */
    private ContentValues addRow(String mimeType, String column, String value) {
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, mimeType);
        put(row, column, value);
        mRows.add(row);
        return row;
    }

    private static void put(ContentValues row, String column, String value) {
        // A column is set only to non-empty text; otherwise it stays absent from the row.
        if (!TextUtils.isEmpty(value)) {
            row.put(column, value);
        }
    }

    private static String part(List<String> parts, int index) {
        // Trims the component; indexes past the end give null, which put then skips.
        return index < parts.size() ? parts.get(index).trim() : null;
    }

    /** CELL, FAX (with HOME or WORK), HOME, WORK; anything else is TYPE_OTHER. */
    private static int phoneType(Set<String> types) {
        // CELL is tested first, so a set holding both CELL and WORK gives TYPE_MOBILE.
        if (types.contains("CELL")) {
            return Phone.TYPE_MOBILE;
        }
        // With FAX, HOME gives TYPE_FAX_HOME, WORK gives TYPE_FAX_WORK, and FAX alone gives
        // TYPE_OTHER_FAX.
        if (types.contains("FAX")) {
            return types.contains("HOME") ? Phone.TYPE_FAX_HOME
                    : types.contains("WORK") ? Phone.TYPE_FAX_WORK : Phone.TYPE_OTHER_FAX;
        }
        return homeWorkOther(types, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_OTHER);
    }

    private static int homeWorkOther(Set<String> types, int home, int work, int other) {
        // HOME wins over WORK when both are present; neither gives the other type.
        return types.contains("HOME") ? home : types.contains("WORK") ? work : other;
    }

    private static Uri asSyncAdapter(Uri uri) {
        // Marks each insert with CALLER_IS_SYNCADAPTER=true, so the provider treats it as the sync
        // adapter's own change.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }
}
