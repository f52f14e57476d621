/*
 * The account must hold its URL, USER and PASSWORD user data before SyncManager.sync runs, because
 * those are the keys the sync tests set for the sync. Afterwards the provider is queried directly,
 * so what is printed is what the sync left there.
 */
package com.vellatro.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.vellatro.carddav.authenticator.Authenticator;
import com.vellatro.stubs.ContactsProviderStub;
import com.vellatro.testing.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start for a person, left out of the normal test run: does the host's part (the
 * Contacts provider stand-in, one account from -Durl, -Duser and -Dpassword, the sync manager),
 * runs one sync and prints each contact with its data and sync columns. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

    @Test
    public void syncOnce() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        // The account is named after the user property and carries the app's account type.
        Account account = new Account(System.getProperty("user"), Authenticator.getAccountType(context));
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setUserData(account, "URL", System.getProperty("url"));
        accountManager.setUserData(account, "USER", System.getProperty("user"));
        accountManager.setUserData(account, "PASSWORD", System.getProperty("password"));

        SyncManager.sync(account);

        ContentResolver resolver = context.getContentResolver();
        // Raw contacts are read in id order. The labels below treat SYNC1 as the etag and SYNC2 as
        // the uid.
        try (Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.SOURCE_ID,
                RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.DIRTY }, null, null, RawContacts._ID)) {
            System.out.println(raw.getCount() + " contacts");
            while (raw.moveToNext()) {
                System.out.println("contact " + raw.getLong(0) + ": source id " + raw.getString(1) + ", etag " + raw.getString(2)
                        + ", uid " + raw.getString(3) + ", dirty " + raw.getInt(4));
                try (Cursor data = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 },
                        Data.RAW_CONTACT_ID + "=?", new String[] { raw.getString(0) }, null)) {
                    while (data.moveToNext()) {
                        // Only the part of the MIME type after its last slash is printed, for
                        // example phone_v2 for a phone number.
                        System.out.println("  " + data.getString(0).substring(data.getString(0).lastIndexOf('/') + 1) + ": "
                                + data.getString(1));
                    }
                }
            }
        }
    }
}
