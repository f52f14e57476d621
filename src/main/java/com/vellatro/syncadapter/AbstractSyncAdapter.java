/*
 * Base for Android sync adapters: it keeps the context and an AccountManager, and routes each
 * framework sync call to the subclass's sync method.
 */
package com.vellatro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

public abstract class AbstractSyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = AbstractSyncAdapter.class
			.getName();

	protected final AccountManager mAccountManager;
	protected Context mContext;
	/**
	 * Reset to false at the start of every onPerformSync call; nothing in this class sets it to
	 * true.
	 */
	protected boolean mImmediateUpdateRequested = false;

	public AbstractSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.mContext = context;
		mAccountManager = AccountManager.get(context);
	}

	/**
	 * An exception from sync is logged and counted in syncResult as an I/O error, so the
	 * framework sees the run as failed. The boolean result is ignored.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient contentProvider,
			SyncResult syncResult) {
		this.mImmediateUpdateRequested = false;
		Log.v(TAG, "starting sync ...");
		try {
			sync(account, extras, authority, contentProvider,
					syncResult);
		} catch (Exception e) {
			Log.w(TAG, "sync error: " + e.getMessage());
			e.printStackTrace();
			syncResult.stats.numIoExceptions++;
		}
	}

	/**
	 * Does the actual work for one run and is called from onPerformSync, which the framework
	 * invokes on its own sync thread.
	 */
	protected abstract boolean sync(Account account, Bundle extras,
			String authority, ContentProviderClient contentProvider,
			SyncResult syncResult) throws Exception;
}
