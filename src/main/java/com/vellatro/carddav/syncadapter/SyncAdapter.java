/*
 * Runs one contacts sync for an account. It reads connection settings stored as AccountManager
 * user data and configures a CardDav client from them. If the remote handler's URL check passes,
 * it passes the stored sync token to loadResourceUpdates, then gives the remote and local handlers
 * to SyncImpl along with the account's conflict policy. The constructor stores the context and
 * sets the global Config from it before any sync can run.
 */
package com.vellatro.carddav.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vellatro.carddav.Config;
import com.vellatro.carddav.authenticator.Authenticator;
import com.vellatro.carddav.local.LocalHandler;
import com.vellatro.carddav.remote.IRemoteHandler;
import com.vellatro.carddav.remote.RemoteHandler;
import com.vellatro.carddav_sync.R;
import com.vellatro.dav.CardDav;
import com.vellatro.sync.ISyncImpl;
import com.vellatro.sync.SyncImpl;
import com.vellatro.syncadapter.AbstractSyncAdapter;
import com.vellatro.utils.StringUtils;

import java.security.cert.X509Certificate;

/**
 * android subscribe to "accounts" of this "accountType" and do the synchronization
 */
public class SyncAdapter extends AbstractSyncAdapter {

    private static final String TAG = SyncAdapter.class.getName();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // mContext is read later in sync, for the user agent resource and for building the
        // LocalHandler.
        this.mContext = context;
        Config.setConfig(context);
    }

    @Override
    protected boolean sync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
            throws Exception {
        /* load connection parameters */
        String url = mAccountManager.getUserData(account, "URL");
        String user = mAccountManager.getUserData(account, "USER");
        String synctoken = null;
        // When FULLSYNC is true the token stays null, so loadResourceUpdates gets null instead of
        // the saved SYNCTOKEN. A missing FULLSYNC parses as false, so the saved token is used.
        if (!Boolean.parseBoolean(mAccountManager.getUserData(account, "FULLSYNC"))) {
            synctoken = mAccountManager.getUserData(account, "SYNCTOKEN");
            Log.i(TAG, "using synctoken: " + synctoken);
        }

        boolean preemptiveAuth = Boolean.parseBoolean(mAccountManager.getUserData(account, "PREEMPTIVEAUTH"));
        String conflictPolicy = mAccountManager.getUserData(account, "CONFLICTPOLICY");
        X509Certificate trustCert = null;
        // CERT is optional; without it trustCertificate is never called.
        String certString = mAccountManager.getUserData(account, "CERT");
        if (certString != null)
            trustCert = StringUtils.x509CertificateFromString(certString);
        Log.i(TAG, "getAuthToken");
        // The password is read straight from account user data; no auth token is requested here.
        String password = mAccountManager.getUserData(account, "PASSWORD");

        Log.v(TAG, "Syncing " + url + " " + user);

        CardDav cd = new CardDav(url);
        try {
            // A missing or non-numeric socket_timeout throws inside this try, is logged, and is
            // otherwise ignored, so this code sets no timeout.
            cd.setSocketTimeOut(
                    Integer.parseInt(mAccountManager.getUserData(account, "socket_timeout")));
        } catch (Exception ex) {
            Log.v(TAG, "could not set socket timeout:" + ex.getMessage());
        }
        if (preemptiveAuth)
            cd.enablePreemptiveAuthentication();

            // set Useragent
        String defUserAgent = mContext.getString(R.string.default_user_agent);
        // An empty default_user_agent resource leaves the client's user agent untouched.
        if (!TextUtils.isEmpty(defUserAgent))
            cd.setUserAgent(defUserAgent);
        // we always have write access
        cd.enableWriteAccess();
        if (trustCert != null)
            cd.trustCertificate(trustCert);
        // set credentials
        cd.setCredentials(user, password);
        IRemoteHandler rh = new RemoteHandler(cd);
        // When checkUrl returns false, nothing is loaded or synced, yet the method still returns
        // true.
        if (rh.checkUrl()) {
            cd.getSupportedReports();
            cd.loadResourceUpdates(synctoken);

            LocalHandler lh = new LocalHandler(mContext, account, Authenticator.getAccountType(mContext));
            lh.assignUids();
           ISyncImpl sync = new SyncImpl(rh, lh,conflictPolicy);
        sync.onPerformSync();
        }

        // Exceptions from the steps above propagate out of sync through its throws clause; true is
        // only returned when every step finishes normally.
        return true;
    }

}
