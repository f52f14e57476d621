package com.vellatro.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.vellatro.carddav.authenticator.Authenticator;
import com.vellatro.contacts.BatchOperations;
import com.vellatro.stubs.ContactsProviderStub;
import com.vellatro.testing.RadicaleServer;
import com.vellatro.testing.SyncManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * End to end: Android's sync manager binds SyncService and starts a sync through its binder;
 * the server is Radicale, the phone side the Contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private RadicaleServer mServer;
    private ContentResolver mResolver;
    private AccountManager mAccountManager;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mServer = new RadicaleServer(false);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mAccountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        mAccount = new Account(RadicaleServer.USER, Authenticator.getAccountType(RuntimeEnvironment.getApplication()));
        mAccountManager.addAccountExplicitly(mAccount, null, null);
        mAccountManager.setUserData(mAccount, "URL", mServer.bookUrl);
        mAccountManager.setUserData(mAccount, "USER", RadicaleServer.USER);
        mAccountManager.setUserData(mAccount, "PASSWORD", RadicaleServer.PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server after every test, failed ones included.
        mServer.stop();
    }

    private boolean sync() throws Exception {
        // Most tests ignore this result and check the rows instead. It matters where a failed sync
        // must be told apart from a successful one.
        return !SyncManager.sync(mAccount).hasError();
    }

    /** Adds a contact as a person would: no sync-adapter flag, so the row is dirty. */
    private long addContact(String name, String tel) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, mAccount.name);
        values.put(RawContacts.ACCOUNT_TYPE, mAccount.type);
        // The account name and type attach the row to the synced account. insert returns the row's
        // URI, whose last segment is the new id.
        long id = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        values.put(StructuredName.GIVEN_NAME, name);
        mResolver.insert(Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, tel);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        mResolver.insert(Data.CONTENT_URI, values);
        return id;
    }

    /** A person's edit of the contact's phone number. */
    private void editPhone(long id, String tel) {
        ContentValues values = new ContentValues();
        values.put(Phone.NUMBER, tel);
        // Exactly one row must change, the contact's single phone entry.
        assertEquals(1, mResolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(id), Phone.CONTENT_ITEM_TYPE }));
    }

    /** The account's rows as "sourceid|sync1|sync2|dirty", one a line, in id order. */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.SOURCE_ID, RawContacts.SYNC1,
                RawContacts.SYNC2, RawContacts.DIRTY }, null, null, RawContacts._ID)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('|')
                        .append(c.getInt(3)).append('\n');
            }
        }
        return sb.toString();
    }

    private long id(String uid) {
        try (Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.SYNC2 + "=?",
                new String[] { uid }, null)) {
            // Gives -1 when no raw contact has that uid.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The contact's data value of one kind, e.g. its phone number. */
    private String data(long id, String mimetype, String column) {
        try (Cursor c = mResolver.query(Data.CONTENT_URI, new String[] { column }, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(id), mimetype }, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String row(String uid) throws Exception {
        // For uid ann this is BOOK plus ann.vcf, the server's etag for ann.vcf, then ann and 0 for
        // not dirty. The etag is read at call time, so row must be called after the sync it
        // checks.
        return RadicaleServer.BOOK + uid + ".vcf|" + mServer.etag(uid + ".vcf") + "|" + uid + "|0\n";
    }

    @Test
    public void firstSyncDownloadsTheServerCards() throws Exception {
        mServer.put("ann.vcf", RadicaleServer.card("ann", "Ann", "111"));
        mServer.put("ben.vcf", RadicaleServer.card("ben", "Ben", "222"));
        sync();
        // Rows are ordered by id, so ann's row must come before ben's.
        assertEquals(row("ann") + row("ben"), rows());
        assertEquals("Ann", data(id("ann"), StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
        assertEquals("222", data(id("ben"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
    }

    @Test
    public void phoneAdditionEditAndDeletionReachTheServer() throws Exception {
        long id = addContact("Cleo", "333");
        sync();
        String uid;
        // A contact made on the phone gets its uid in SYNC2 only from the sync, so the uid is read
        // from the row after syncing.
        try (Cursor c = mResolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), new String[] { RawContacts.SYNC2 },
                null, null, null)) {
            assertTrue(c.moveToFirst());
            uid = c.getString(0);
        }
        assertEquals(row(uid), rows());
        String card = mServer.get(uid + ".vcf");
        // The uploaded card is stored under the uid and must contain its UID, FN and phone number.
        // The card text is the failure message.
        assertTrue(card, card.contains("UID:" + uid) && card.contains("FN:Cleo") && card.contains("333"));

        editPhone(id, "444");
        sync();
        assertTrue(mServer.get(uid + ".vcf").contains("444"));
        // row reads the etag again, so this also checks that SYNC1 now holds the re-uploaded
        // card's etag and that the row is clean.
        assertEquals(row(uid), rows());

        mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null);
        // The deletion is made without the sync-adapter flag. The sync must remove the card from
        // the server and leave no row.
        sync();
        assertNull(mServer.get(uid + ".vcf"));
        assertEquals("", rows());
    }

    @Test
    public void serverEditAndDeletionReachThePhone() throws Exception {
        mServer.put("ann.vcf", RadicaleServer.card("ann", "Ann", "111"));
        mServer.put("ben.vcf", RadicaleServer.card("ben", "Ben", "222"));
        sync();
        mServer.put("ann.vcf", RadicaleServer.card("ann", "Ann", "555"));
        // Between syncs, ann is changed and ben deleted on the server. The next sync must update
        // ann's phone number and remove ben's row.
        mServer.request("DELETE", RadicaleServer.BOOK + "ben.vcf", null);
        sync();
        assertEquals(row("ann"), rows());
        assertEquals("555", data(id("ann"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
    }

    @Test
    public void deletionOnBothSidesIsNotUploadedAgain() throws Exception {
        mServer.put("ann.vcf", RadicaleServer.card("ann", "Ann", "111"));
        sync();
        mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id("ann")), null, null);
        mServer.request("DELETE", RadicaleServer.BOOK + "ann.vcf", null);
        // With the contact gone on both sides, the sync must neither upload it again nor keep a
        // row.
        sync();
        assertEquals("", rows());
        assertEquals(0, mServer.count());
    }

    /** Edits the contact on both sides, syncs, and returns the phone's number after the sync. */
    private String conflict(String policy) throws Exception {
        mAccountManager.setUserData(mAccount, "CONFLICTPOLICY", policy);
        mServer.put("ann.vcf", RadicaleServer.card("ann", "Ann", "111"));
        sync();
        editPhone(id("ann"), "666");
        mServer.put("ann.vcf", RadicaleServer.card("ann", "Ann", "777"));
        sync();
        // Whichever side wins, the row must end clean with the server's current etag.
        assertEquals(row("ann"), rows());
        return data(id("ann"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER);
    }

    @Test
    public void conflictKeepsTheServerVersionWithPolicyServer() throws Exception {
        // With policy server, the server's 777 replaces the phone's 666 on both sides.
        assertEquals("777", conflict("server"));
        assertTrue(mServer.get("ann.vcf").contains("777"));
    }

    @Test
    public void conflictKeepsThePhoneVersionOtherwise() throws Exception {
        // With policy phone, the phone's 666 is kept and uploaded over the server's 777.
        assertEquals("666", conflict("phone"));
        assertTrue(mServer.get("ann.vcf").contains("666"));
    }

    @Test
    public void wrongPasswordOrNoAddressBookChangesNothing() throws Exception {
        mServer.put("ann.vcf", RadicaleServer.card("ann", "Ann", "111"));
        addContact("Cleo", "333");
        String before = rows();
        // Neither a wrong password nor a URL other than the book may change anything. ann stays
        // undownloaded, Cleo stays dirty and not uploaded, and the server keeps its one card.
        mAccountManager.setUserData(mAccount, "PASSWORD", "wrong");
        sync();
        mAccountManager.setUserData(mAccount, "PASSWORD", RadicaleServer.PASSWORD);
        mAccountManager.setUserData(mAccount, "URL", mServer.baseUrl + "alice/");
        sync();
        assertEquals(before, rows());
        assertEquals(1, mServer.count());
    }

    @Test
    public void selfSignedServerSyncsOnlyWithItsCertificate() throws Exception {
        mServer.stop();
        mServer = new RadicaleServer(true);
        mServer.put("ann.vcf", RadicaleServer.card("ann", "Ann", "111"));
        // The new server has its own book URL, and the account still points at the stopped one.
        mAccountManager.setUserData(mAccount, "URL", mServer.bookUrl);
        // Without CERT, the sync must report an error and download nothing.
        assertFalse("a refused certificate passed as a successful sync", sync());
        assertEquals("", rows());
        // Storing the server's PEM certificate in CERT lets the same sync succeed.
        mAccountManager.setUserData(mAccount, "CERT", mServer.certPem);
        assertTrue(sync());
        assertEquals(row("ann"), rows());
    }

    @Test
    public void batchThatTheProviderRefusesIsNotReportedAsApplied() {
        BatchOperations batch = new BatchOperations(mResolver, ContactsContract.AUTHORITY);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This provider holds no raw contact 99, so the update changes 0 rows and its expected
        // count of 1 fails the batch.
        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(RawContacts.CONTENT_URI, 99))
                .withValue(RawContacts.SYNC1, "e").withExpectedCount(1).build());
        batch.addAll(ops);
        // execute must return false when the provider rejects the batch.
        assertFalse(batch.execute());
    }
}
