/*
 * Stands in for AccountManager.addAccount under Robolectric. It sets up the app's
 * AuthenticationService, asks its authenticator for an add-account result, and starts the intent
 * that result carries from the calling activity, so the app's own sign-in screen opens as it would
 * on a device.
 */
package host;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.salesforce.crm.activation.AuthenticationService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's part of AccountManager.addAccount: as Android does, it asks the app's own
 * authenticator (bound through AuthenticationService) and starts the intent it returns.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        try {
            // A new service instance is set up through Robolectric on each call, so no
            // authenticator state carries over between calls.
            AuthenticationService auth = Robolectric.setupService(AuthenticationService.class);
            // The response argument is null and the result Bundle is read at once, with no
            // callback or handler involved.
            Bundle result = auth.getAuthenticator().addAccount(null, accountType, authTokenType,
                    requiredFeatures, addAccountOptions);
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            // With no intent in the result, or no activity to start it from, nothing is started.
            if (intent != null && activity != null) {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped, so an authenticator failure surfaces in the test.
            throw new IllegalStateException(e);
        }
        return null;
    }
}
