/*
 * Answers the system's account requests, and only an add request does anything: it returns a
 * Bundle whose KEY_INTENT starts ActivationActivity with the caller's response attached, while
 * every other request returns null.
 */
package com.salesforce.crm.activation;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator of the app. Adding an account opens the activation screen; the account
 * itself is created there once activation succeeds.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    /**
     * Kept only to build the ActivationActivity intent in addAccount.
     */
    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, ActivationActivity.class);
        // The response travels with the intent so that the activation screen can deliver its
        // result to the AccountManager caller that asked for the account.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        // Returning KEY_INTENT instead of an account name tells AccountManager to launch this
        // intent for the user.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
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
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // No token is issued here; null gives the caller neither a token nor an intent.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
