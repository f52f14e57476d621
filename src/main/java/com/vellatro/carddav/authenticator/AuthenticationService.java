/*
 * Creates one Authenticator when the service starts and hands its binder to each client that
 * binds.
 */
package com.vellatro.carddav.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the app's Authenticator for Android's account manager.
 */
public class AuthenticationService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Android runs onCreate before onBind, so mAuthenticator is already set here.
		return mAuthenticator.getIBinder();
	}
}
