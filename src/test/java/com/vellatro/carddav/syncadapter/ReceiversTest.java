/*
 * Drives both receivers through Robolectric. The boot test sends the boot broadcast, runs the main
 * looper so it is delivered, and inspects the alarms the shadow AlarmManager recorded. The alarm
 * test calls the auto-sync receiver directly and reads the sync requests the shadow
 * ContentResolver recorded. The account helper sets each account's type and PERIODICSYNC flag.
 */
package com.vellatro.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.vellatro.carddav.authenticator.Authenticator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The boot receiver schedules the auto-sync alarm; the alarm's receiver requests the syncs.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final AccountManager mAccountManager = AccountManager.get(mContext);

    private Account account(String name, String type, String periodic) {
        Account account = new Account(name, type);
        mAccountManager.addAccountExplicitly(account, null, null);
        // SYNCINTERVAL is a string of milliseconds. 3600000 is one hour, which the boot test
        // expects back as the alarm interval.
        mAccountManager.setUserData(account, "PERIODICSYNC", periodic);
        mAccountManager.setUserData(account, "SYNCINTERVAL", "3600000");
        return account;
    }

    private List<ScheduledAlarm> bootAndGetAlarms() {
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper; without idling, no receiver would have run
        // when the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void bootSchedulesTheAlarmForAPeriodicAccount() {
        account("alice", Authenticator.getAccountType(mContext), "true");
        List<ScheduledAlarm> alarms = bootAndGetAlarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(3600000L, alarm.interval);
        // The alarm's PendingIntent must target the auto-sync receiver, which ties the two
        // receivers together.
        assertEquals(AutoSyncBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootSchedulesNothingWithoutPeriodicSync() {
        account("alice", Authenticator.getAccountType(mContext), "false");
        // Both conditions are checked. An own-type account with PERIODICSYNC false and a foreign
        // account with it true each schedule no alarm.
        account("bob", "other.type", "true");
        assertTrue(bootAndGetAlarms().isEmpty());
    }

    @Test
    public void alarmRequestsAnAutoSyncForEachAccountWithAutomaticSync() {
        String type = Authenticator.getAccountType(mContext);
        Account on = account("alice", type, "true");
        // bob has PERIODICSYNC true but automatic sync left unset, so the receiver must decide by
        // automatic sync, not by that flag.
        Account off = account("bob", type, "true");
        Account foreign = account("carol", "other.type", "true");
        ContentResolver.setSyncAutomatically(on, ContactsContract.AUTHORITY, true);
        ContentResolver.setSyncAutomatically(foreign, ContactsContract.AUTHORITY, true);

        new AutoSyncBroadcastReceiver().onReceive(mContext, new Intent(mContext, AutoSyncBroadcastReceiver.class));

        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(on, ContactsContract.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean("REQUESTAUTOSYNC"));
        // Passing true creates an empty status for an account that got no request, so the count
        // reads 0 instead of the status being null.
        assertEquals(0, ShadowContentResolver.getStatus(off, ContactsContract.AUTHORITY, true).syncRequests);
        assertEquals(0, ShadowContentResolver.getStatus(foreign, ContactsContract.AUTHORITY, true).syncRequests);
    }
}
