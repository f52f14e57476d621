/*
 * On a broadcast, sets a repeating alarm that fires AutoSyncBroadcastReceiver for accounts of this
 * app's type whose PERIODICSYNC user data is true. The alarm's period is the SYNCINTERVAL value in
 * milliseconds. onReceive stores the context and alarm service in fields before it calls
 * scheduleSync, which needs both to be set.
 */
package com.vellatro.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.vellatro.carddav.authenticator.Authenticator;

public class BootBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = BootBroadcastReceiver.class.getName();
    private AlarmManager mAlarmManager;
    private Context mContext;

    private void scheduleSync(Account account, long interval) {
        Intent i = new Intent(mContext, AutoSyncBroadcastReceiver.class);
        // Every account builds the same intent with request code 0, so all accounts share one
        // PendingIntent. Cancelling it and setting it again leaves one alarm, using the interval
        // of the last account scheduled.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
        //cancel old alarm
        mAlarmManager.cancel(pi);
        // The first trigger is the current elapsed time, so a sync broadcast follows soon after
        // scheduling. ELAPSED_REALTIME_WAKEUP lets the alarm wake the device.
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                interval, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        AccountManager accountManager = AccountManager.get(mContext);
        /* schedule automatic sync for all accounts */
        Account[] accounts = accountManager.getAccountsByType(Authenticator.getAccountType(mContext));
        if (accounts.length > 0) {
            for (Account acc : accounts) {
                // A missing PERIODICSYNC value parses as false, so such accounts get no alarm.
                if (Boolean.parseBoolean(accountManager.getUserData(acc, "PERIODICSYNC"))) {
                    Log.v(TAG, "enable auto sync for " + acc.name);
                    // SYNCINTERVAL must hold a decimal long. A missing or non-numeric value throws
                    // NumberFormatException out of onReceive and stops scheduling for any later
                    // accounts.
                    scheduleSync(acc, Long.parseLong(accountManager.getUserData(acc, "SYNCINTERVAL")));
                }
            }
        }

    }
}
