/*
 * Keeps the application context in a static field for code that has no context of its own, makes
 * sure one account of the app's type exists, and stores ContentModel rows through the content
 * resolver: insert at the model's table URI, update and delete at its row URI.
 */
package com.dalvinex.fototiger.library.app;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.dalvinex.fototiger.library.model.ContentModel;
import com.dalvinex.fototiger.library.model.FotobounceAccount;

public class FotobounceApplication extends Application {
	private static Context sContext;

	public static Context getAppContext() {
		return sContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static helpers below dereference sContext, so they work only after this line has
		// run.
		sContext = getApplicationContext();
		AccountManager accountManager = AccountManager.get(this);
		if (accountManager.getAccountsByType(FotobounceAccount.ACCOUNT_TYPE).length == 0) {
			accountManager.addAccountExplicitly(FotobounceAccount.get(), null, null);
		}
	}

	/** @return the new row's URI, or null when it was not inserted */
	public static Uri insertContent(ContentModel content) {
		return sContext.getContentResolver().insert(content.getTableUri(), content.getContentValues());
	}

	public static int updateContent(ContentModel content) {
		return sContext.getContentResolver().update(content.getUri(), content.getContentValues(), null, null);
	}

	public static int deleteContent(ContentModel content) {
		return sContext.getContentResolver().delete(content.getUri(), null, null);
	}
}
