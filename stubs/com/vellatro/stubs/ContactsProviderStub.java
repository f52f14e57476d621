/*
 * A stand-in for Android's Contacts provider (authority com.android.contacts), which Robolectric
 * does not have. The tests and the example register it under Robolectric with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 * It keeps raw contacts and data rows in a fresh in-memory SQLite database per instance and covers
 * only what the project calls: raw contacts, data rows and the raw contacts entity view.
 */
package com.vellatro.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {

    private static final String RAW_CONTACTS = "raw_contacts";
    private static final String DATA = "data";
    private static final String ENTITIES = "raw_contacts_entity";

    private static final int MATCH_RAW_CONTACTS = 1;
    private static final int MATCH_RAW_CONTACT_ID = 2;
    private static final int MATCH_DATA = 3;
    private static final int MATCH_DATA_ID = 4;
    private static final int MATCH_ENTITIES = 5;

    private static final String[] ACCOUNT_KEYS = { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "raw_contacts", MATCH_RAW_CONTACTS);
        MATCHER.addURI(authority, "raw_contacts/#", MATCH_RAW_CONTACT_ID);
        MATCHER.addURI(authority, "data", MATCH_DATA);
        MATCHER.addURI(authority, "data/#", MATCH_DATA_ID);
        MATCHER.addURI(authority, RawContactsEntity.CONTENT_URI.getLastPathSegment(), MATCH_ENTITIES);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** data1..data15 and data_sync1..data_sync4, the free columns of a data row. */
    private static final String[] DATA_COLUMNS = new String[19];
    static {
        for (int i = 0; i < 19; i++) {
            DATA_COLUMNS[i] = i < 15 ? "data" + (i + 1) : "data_sync" + (i - 14);
        }
    }

    /** Lists DATA_COLUMNS as "prefix + column + suffix", comma separated. */
    private static String dataColumns(String prefix, String suffix) {
        StringBuilder sb = new StringBuilder();
        for (String column : DATA_COLUMNS) {
            sb.append(sb.length() > 0 ? ", " : "").append(prefix).append(column).append(suffix);
        }
        return sb.toString();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, null, null, 1); // null name: in-memory, so every instance starts empty
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Raw contacts here have no version column, which the real Contacts provider keeps on
            // each raw contact.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name TEXT, account_type TEXT, sourceid TEXT,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                    + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0, "
                    + dataColumns("", " TEXT") + ")");
            db.execSQL("CREATE INDEX data_raw_contact_id ON data (raw_contact_id)");
            // One row per data row; a raw contact without data gives one row with data_id null.
            db.execSQL("CREATE VIEW raw_contacts_entity AS SELECT r._id AS _id,"
                    + " r._id AS raw_contact_id, r._id AS contact_id,"
                    + " r.account_name AS account_name, r.account_type AS account_type,"
                    + " r.sourceid AS sourceid, r.sync1 AS sync1, r.sync2 AS sync2,"
                    + " r.sync3 AS sync3, r.sync4 AS sync4, r.dirty AS dirty, r.deleted AS deleted,"
                    + " d._id AS data_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
                    + " d.is_super_primary AS is_super_primary, " + dataColumns("d.", "")
                    + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** A WHERE clause and its arguments: the provider's own conditions, then the caller's. */
    private static final class Where {
        final List<String> parts = new ArrayList<>();
        final List<String> args = new ArrayList<>();

        void add(String condition, String... values) {
            parts.add("(" + condition + ")");
            args.addAll(Arrays.asList(values));
        }

        String sql() {
            return parts.isEmpty() ? null : String.join(" AND ", parts);
        }

        /** The clause for hand-written SQL: "" or " WHERE ...". */
        String clause() {
            return parts.isEmpty() ? "" : " WHERE " + sql();
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
    }

    /**
     * Builds the WHERE clause for a URI: the id in the path, the account query parameters (for
     * raw contacts and entities), then the caller's selection as given.
     */
    private static Where where(Uri uri, int match, String selection, String[] selectionArgs) {
        Where where = new Where();
        if (match == MATCH_RAW_CONTACT_ID || match == MATCH_DATA_ID) {
            where.add("_id=?", uri.getLastPathSegment());
        }
        if (match != MATCH_DATA && match != MATCH_DATA_ID) {
            for (String key : ACCOUNT_KEYS) {
                if (uri.getQueryParameter(key) != null) {
                    where.add(key + "=?", uri.getQueryParameter(key));
                }
            }
        }
        if (selection != null && !selection.isEmpty()) {
            where.add(selection, selectionArgs == null ? new String[0] : selectionArgs);
        }
        return where;
    }

    private static String table(int match) {
        switch (match) {
            case MATCH_RAW_CONTACTS:
            case MATCH_RAW_CONTACT_ID:
                return RAW_CONTACTS;
            case MATCH_DATA:
            case MATCH_DATA_ID:
                return DATA;
            default:
                return ENTITIES;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        Where where = where(uri, match, selection, selectionArgs);
        if (match == MATCH_ENTITIES && sortOrder == null) {
            sortOrder = "_id, data_id";
        }
        return mHelper.getReadableDatabase().query(table(match), projection, where.sql(),
                where.args(), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (match == MATCH_RAW_CONTACTS) {
            for (String key : ACCOUNT_KEYS) {
                if (!row.containsKey(key) && uri.getQueryParameter(key) != null) {
                    row.put(key, uri.getQueryParameter(key));
                }
            }
            if (!isSyncAdapter(uri)) {
                row.put(RawContacts.DIRTY, 1);
            }
            // The SOURCE_ID null-column hack lets an insert with no values through.
            return ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                    db.insertOrThrow(RAW_CONTACTS, RawContacts.SOURCE_ID, row));
        }
        if (match == MATCH_DATA) {
            // Only raw_contact_id is checked, so a data row without a mimetype is stored; the real
            // provider rejects a data insert that has no mimetype.
            Long rawContactId = row.getAsLong(Data.RAW_CONTACT_ID);
            if (rawContactId == null) {
                throw new IllegalArgumentException("raw_contact_id is required for " + uri);
            }
            db.beginTransaction();
            try {
                long id = db.insertOrThrow(DATA, null, row);
                if (!isSyncAdapter(uri)) {
                    db.execSQL("UPDATE raw_contacts SET dirty=1 WHERE _id=?",
                            new Object[] { rawContactId });
                }
                db.setTransactionSuccessful();
                return ContentUris.withAppendedId(Data.CONTENT_URI, id);
            } finally {
                db.endTransaction();
            }
        }
        throw new IllegalArgumentException("Cannot insert into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        Where where = where(uri, match, selection, selectionArgs);
        ContentValues row = new ContentValues(values);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (match == MATCH_RAW_CONTACTS || match == MATCH_RAW_CONTACT_ID) {
            if (!isSyncAdapter(uri)) {
                row.put(RawContacts.DIRTY, 1);
            }
            return db.update(RAW_CONTACTS, row, where.sql(), where.args());
        }
        if (match == MATCH_DATA || match == MATCH_DATA_ID) {
            db.beginTransaction();
            try {
                markDataOwnersDirty(db, uri, where);
                int count = db.update(DATA, row, where.sql(), where.args());
                db.setTransactionSuccessful();
                return count;
            } finally {
                db.endTransaction();
            }
        }
        throw new IllegalArgumentException("Cannot update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        Where where = where(uri, match, selection, selectionArgs);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count;
            if (match == MATCH_RAW_CONTACTS || match == MATCH_RAW_CONTACT_ID) {
                if (isSyncAdapter(uri)) {
                    // The sync adapter removes the rows for good, with their data.
                    db.execSQL("DELETE FROM data WHERE raw_contact_id IN"
                            + " (SELECT _id FROM raw_contacts" + where.clause() + ")", where.args());
                    count = db.delete(RAW_CONTACTS, where.sql(), where.args());
                } else {
                    // A person's delete only flags the rows, so the next sync can push it.
                    ContentValues flags = new ContentValues();
                    flags.put(RawContacts.DELETED, 1);
                    flags.put(RawContacts.DIRTY, 1);
                    count = db.update(RAW_CONTACTS, flags, where.sql(), where.args());
                }
            } else if (match == MATCH_DATA || match == MATCH_DATA_ID) {
                markDataOwnersDirty(db, uri, where);
                count = db.delete(DATA, where.sql(), where.args());
            } else {
                throw new IllegalArgumentException("Cannot delete from " + uri);
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** Sets DIRTY on the raw contacts owning the selected data rows, unless the sync adapter asks. */
    private static void markDataOwnersDirty(SQLiteDatabase db, Uri uri, Where where) {
        if (!isSyncAdapter(uri)) {
            db.execSQL("UPDATE raw_contacts SET dirty=1 WHERE _id IN"
                    + " (SELECT raw_contact_id FROM data" + where.clause() + ")", where.args());
        }
    }

    /** Applies the whole batch in one transaction, so a failing operation undoes the others. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case MATCH_RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case MATCH_RAW_CONTACT_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case MATCH_DATA:
                return Data.CONTENT_TYPE;
            case MATCH_DATA_ID:
                // Any data row id gives this one fixed type, unlike the real provider, which
                // answers with the mimetype stored in that row.
                return "vnd.android.cursor.item/data";
            default:
                return RawContactsEntity.CONTENT_TYPE;
        }
    }
}
