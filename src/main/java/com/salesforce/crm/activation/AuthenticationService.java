/*
 * Binds the account authenticator for the AccountManager and defines the user-data key names under
 * which account fields are stored. ActivationStatus reads and writes values under the first seven
 * keys.
 */
package com.salesforce.crm.activation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the account authenticator to the AccountManager.
 */
public class AuthenticationService extends Service {

	/**
	 * Key names for the account's user data. ActivationStatus encrypts each value it stores under
	 * these keys with its device-derived key.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_PASSCODE_HASH = "passcode";
	public static final String KEY_OAUTH_PAGE = "oauthPage";
	public static final String KEY_OAUTH_LOGIN = "oauthLogin";
	public static final String KEY_OAUTH_TOKEN = "token";
	public static final String KEY_OAUTH_SECRET = "secret";
	
	public static final String KEY_ORG_ID = "orgId";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_LOGIN_URL = "loginUrl";
	public static final String KEY_ID_URL = "id";
	public static final String KEY_INSTANCE_URL = "instanceUrl";
	public static final String KEY_CLIENT_ID = "clientId";
	public static final String KEY_CLIENT_SECRET = "clientSecret";
	
	/**
	 * Static, so one authenticator is shared by every instance of this service. It is built
	 * lazily, with the first service instance that asks for it as its context.
	 */
	private static Authenticator authenticator = null;

	public Authenticator getAuthenticator() {
		if (authenticator == null) {
			authenticator = new Authenticator(this);
		}
		return authenticator;
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		// Only the authenticator action gets a binder; any other action binds to null.
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
			ret = getAuthenticator().getIBinder();
		}
		return ret;
	}
}
