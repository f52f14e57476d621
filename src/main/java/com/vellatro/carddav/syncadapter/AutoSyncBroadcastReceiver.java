/*
 * Responds to a broadcast by asking the sync framework to sync contacts for each account of this
 * app's account type whose automatic sync is on for the contacts authority. Each request carries
 * an extras bundle with the REQUESTAUTOSYNC flag set to true.
 */
package com.vellatro.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.vellatro.carddav.authenticator.Authenticator;

/** requests a sync for every account that has automatic sync enabled **/

public class AutoSyncBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = AutoSyncBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "received AutoSyncBroadCast");
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(Authenticator.getAccountType(context));
        Bundle extras = new Bundle();
        extras.putBoolean("REQUESTAUTOSYNC", true);
        if (accounts.length > 0) {
            for (Account acc : accounts) {
                // Accounts whose automatic sync for contacts has been turned off are skipped, so
                // this broadcast never starts a sync for them.
                if (ContentResolver.getSyncAutomatically(acc, ContactsContract.AUTHORITY)) {
                    Log.v(TAG, "auto-syncing " + acc.name);
                    ContentResolver.requestSync(acc, ContactsContract.AUTHORITY, extras);
                }
            }
        }
    }


}
