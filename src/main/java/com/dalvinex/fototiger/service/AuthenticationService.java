/*
 * A bound service that hands the system an account authenticator; each bind creates a new
 * authenticator and returns its binder.
 */
package com.dalvinex.fototiger.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		AccountAuthenticator authenticator = new AccountAuthenticator(this);
		return authenticator.getIBinder();
	}
}
