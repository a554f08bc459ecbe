package com.dalvinex.fototiger.library.model;

import android.accounts.Account;

/**
 * The app's single account, under which the contacts sync writes its rows.
 */
public final class FotobounceAccount {
	/** As in res/xml/authenticator.xml and syncadapter.xml. */
	public static final String ACCOUNT_TYPE = "com.dalvinex.fototiger.account";

	public static Account get() {
		return new Account("Fototiger", ACCOUNT_TYPE);
	}

	public static String getContactGroupName() {
		return "Fototiger";
	}
}
