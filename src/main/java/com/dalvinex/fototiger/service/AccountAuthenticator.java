/*
 * Lets the system account manager add the app's account: addAccount registers
 * FotobounceAccount.get() with no password and no user data and returns its name and type, and
 * each other request in this class returns null, so no credentials or tokens are ever issued.
 */
package com.dalvinex.fototiger.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.dalvinex.fototiger.library.model.FotobounceAccount;

/**
 * Adds the app's single account; it has no credentials.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Kept only to reach the AccountManager in addAccount.
	 */
	private final Context mContext;

	public AccountAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		// The requested type, token type, features and options are ignored. If the account already
		// exists, addAccountExplicitly does not add a second one, and the returned bundle still
		// names it.
		Account account = FotobounceAccount.get();
		AccountManager.get(mContext).addAccountExplicitly(account, null, null);
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		return null;
	}
}
