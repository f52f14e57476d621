/*
 * Answers account-manager requests for the app's account type, whose name it reads from a string
 * resource. Editing properties throws an exception. Adding, confirming, token and credential
 * requests return null. Feature checks answer false for any features asked about.
 */
package com.vellatro.carddav.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.vellatro.carddav_sync.R;

/**
 * The account authenticator of the app's account type. Accounts are added with their user data by
 * the account setup; the password stays in the user data, so no auth token is handed out here.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	public Authenticator(Context context) {
		// Passing the context to the superclass is all the setup this class needs; it keeps no
		// state of its own.
		super(context);
	}

	public static String getAccountType(Context context) {
		return context.getString(R.string.account_type);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		Bundle result = new Bundle();
		// KEY_BOOLEAN_RESULT set to false tells the caller the account has none of the requested
		// features, whatever they are.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
