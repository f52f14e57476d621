/*
 * Lets a test run one whole contacts sync as a plain method call: the binder call only starts the
 * sync, and a latch turns the adapter's later onFinished callback into a return value.
 */
package com.vellatro.testing;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;

import com.vellatro.carddav.syncadapter.SyncService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

/**
 * Does Android's sync manager's part: binds the sync service and starts one contacts sync through
 * the binder it returns, then waits until the adapter reports it finished, and returns its result.
 */
public class SyncManager {

    public static SyncResult sync(Account account) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent));
        // onFinished may arrive on another thread, so the result passes through an
        // AtomicReference. It is set before countDown, so get() sees it once await returns.
        final CountDownLatch finished = new CountDownLatch(1);
        final AtomicReference<SyncResult> syncResult = new AtomicReference<SyncResult>();
        // While the adapter handles the call, Binder.getCallingUid() reports the system uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                syncResult.set(result);
                finished.countDown();
            }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        // Fails the test after 120 seconds without onFinished, so a hung sync cannot block the
        // run.
        assertTrue("sync did not finish", finished.await(120, TimeUnit.SECONDS));
        return syncResult.get();
    }
}
