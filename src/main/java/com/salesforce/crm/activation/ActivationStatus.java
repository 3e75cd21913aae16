package com.salesforce.crm.activation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.R;
import com.salesforce.crm.transport.Encryption;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.device.DeviceId;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Singleton that provides access to all activation related state information for the application. 
 * Create via the {@linkplain #getInstance(Context)} method.
 */
public class ActivationStatus implements IActivationStatus {
    
    private static final Logger logger = AXMLog.getLogger(ActivationStatus.class);

    /**
     * Keys are single characters and existing installs read their stored values by them, so a key
     * must not be renumbered or reused for another value.
     */
    private static final String PREF_STATUS = "1";
    private static final String PREF_UNAME = "2";
    private static final String PREF_PWD = "3";
    private static final String PREF_SERVER = "4";
    private static final String PREF_OAUTH_TOKEN = "5";
    private static final String PREF_OAUTH_SECRET = "6";
    private static final String PREF_OAUTH_LOGIN = "7";
    private static final String PREF_OAUTH_PAGE = "8";
    private static final String PREF_PASSCODE_HASH = "9";
	private static final String PREF_LOCK_TIMEOUT = "A";
	private static final String PREF_REREGISTER_NEEDED = "B";
	private static final String PREF_MAX_STR_LEN = "C";
    
    private final Context ctx;
    private final SharedPreferences prefs;
    private final String deviceId;
    private TimeoutSettingListener timeoutListener;
    
    // OAuth login and page kept in memory, used as fallbacks when the account holds none
    private static String oauthLoginForRemoval;
    private static String oauthPageForRemoval; 


    // static member holding only instance of the singleton ActivationStatus
    private static ActivationStatus instance;

    /**
     * @return The instance of ActivationStatus, be it new through invoking this method or pre-existing.
     */
    public static synchronized ActivationStatus getInstance(Context ctx) {
        // Created lazily under the class lock. Only the first caller's context is used; later ctx
        // arguments are ignored.
        if (instance == null) instance = new ActivationStatus(ctx);
        return instance;
    }

    /**
     * The AS uses the applicationContext from the passed in ctx so its life cycle is tied to the app.
     * Instance of this class is accessed through the static getInstance()
     */
    private ActivationStatus(Context ctx) {
        // Use application context to store the singleton instance. This is safe because this instance
        // will be initialized only once and the application context is tied to the lifecycle of the application. 
        this.ctx = ctx.getApplicationContext();
        // Everything in this "Status" file is wiped at once by setUnauthenticated.
        prefs = ctx.getSharedPreferences("Status", Context.MODE_PRIVATE);
        // The device id feeds getKey, so values encrypted here only decrypt while the device id
        // stays the same.
        deviceId = DeviceId.getDeviceId(ctx);
    }

    public Context getContext(){
    	return this.ctx;
    }
    
    public void setTimeoutSettingListener(TimeoutSettingListener listener) {
    	this.timeoutListener = listener;
    }

    @Override
    synchronized public Status getStatus() {
        // The status is stored by enum name, so renaming a Status constant makes valueOf throw on
        // existing installs.
        final String statusKey = prefs.getString(PREF_STATUS, null);

        // If PREF_STATUS is null, we know we have to sign-in.
        return statusKey == null  ? 
        		Status.Unauthenticated : Status.valueOf(statusKey);
    }


    /**
     * The default is returned only when there is no account. If the account exists but lacks the
     * key, the result is null. Without an account, an Activated status is also reset, which clears
     * all preferences.
     */
    synchronized private String getAccountData(String key, String dflt) {
    	Account account = getAccount();
    	
    	// without an account the activated status can't be kept, so reset it
    	if (account == null && getStatus() == Status.Activated) {
    		setUnauthenticated();
    	}

    	final AccountManager manager = getAccountManager();
        String data = dflt;
    	if (account != null && manager != null) {
            final String encypted = manager.getUserData(account, key);
    		data = decrypt(encypted);
    	}

        return data;
    }
    
    @Override
    synchronized public String getUsername() {
        // PREF_UNAME present means data has not yet been migrated into the account, so it is read
        // from preferences instead.
        return hasOldUser() ?
                decrypt(prefs.getString(PREF_UNAME, "")) :
                getAccountData(AuthenticationService.KEY_USERNAME, "");
    }

    @Override
    synchronized public String getPassword() {
        return hasOldUser() ?
                decrypt(prefs.getString(PREF_PWD, "")) :
                getAccountData(AuthenticationService.KEY_PASSWORD, "");
    }

    @Override
    synchronized public String getServer(String dflt) {
    	//could be set without attaching it to an account
        return prefs.getString(PREF_SERVER, dflt);
    }

    @Override
    synchronized public String getOAuthToken() {
        return getAccountData(AuthenticationService.KEY_OAUTH_TOKEN, null);
    }

    @Override
    synchronized public String getOAuthSecret() {
        return getAccountData(AuthenticationService.KEY_OAUTH_SECRET, null);
    }

    @Override
    synchronized public String getOAuthLogin(boolean barfIfNull) {
        String deflt = null;

        // Fallback order: the in-memory value first, then preferences. Either is used only when no
        // account exists.
        if ( oauthLoginForRemoval == null ) {
        	deflt = this.prefs.getString(PREF_OAUTH_LOGIN, null);
        } else {
        	deflt = oauthLoginForRemoval;
        }
        final String accountData = getAccountData(AuthenticationService.KEY_OAUTH_LOGIN, deflt);
        
        // getAccountData can return null, must null-check
        if ( accountData == null ) {
        	// A null result is tolerated unless barfIfNull is set.
        	if ( barfIfNull ) throw new RuntimeException( "OAuthLogin is unexpectedly null in ActivationStatus.getOauthLogin" );
        }
        return accountData;
    }

    @Override
    synchronized public String getOAuthPage() {
   		return getAccountData(AuthenticationService.KEY_OAUTH_PAGE, 
   				oauthPageForRemoval == null ? this.prefs.getString(PREF_OAUTH_PAGE, null) : oauthPageForRemoval);
    }

    @Override
    synchronized public int getLockTimeoutMinutes() {
    	// Defaults to 5 minutes when never set.
    	return this.prefs.getInt(PREF_LOCK_TIMEOUT, 5);
    }
    
    synchronized public void setLockTimeoutMinutes(int minutes) {
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(PREF_LOCK_TIMEOUT, minutes);
        editor.commit();

        // notify listeners of the change
        if (timeoutListener != null) timeoutListener.onTimeoutSettingChange(minutes);
    }

    /**
     * @return the stored passcode hash.
     */
    synchronized public String getPasscodeHash() {
        return hasOldUser() ? 
        		decrypt(this.prefs.getString(PREF_PASSCODE_HASH, "")) :
        		getAccountData(AuthenticationService.KEY_PASSCODE_HASH, null);
    }

    synchronized public void setPasscodeHash(String newPasscodeHash) {
    	final AccountManager manager = getAccountManager();
    	final Account account = getAccount();
        manager.setUserData(account, AuthenticationService.KEY_PASSCODE_HASH, encrypt(newPasscodeHash));
    }
    
    synchronized public void setOauthLoginForRemoval(String oauthLogin) {
    	
    	// Kept both in memory and in preferences. The in-memory copy wins on reads; the stored
    	// copy remains after a restart.
    	oauthLoginForRemoval = oauthLogin;

    	SharedPreferences.Editor edit = this.prefs.edit();
    	edit.putString(PREF_OAUTH_LOGIN, oauthLogin);
    	edit.commit();

    }

    synchronized public void setOauthPageForRemoval(String oauthPage) {

    	oauthPageForRemoval = oauthPage;

    	SharedPreferences.Editor edit = this.prefs.edit();
    	edit.putString(PREF_OAUTH_PAGE, oauthPage);
    	edit.commit();
    }

    /**
     * Store the new OAuth info in the Android account for the current user.
     * @param newOAuthToken OAuth token for the current user.
     * @param newOAuthSecret OAuth secret for the current user.
     */
    synchronized public void setOAuthInfo(String newOAuthToken, String newOAuthSecret, String oauthLogin, String oauthPage) {

    	final AccountManager manager = getAccountManager();
        final Account account = getAccount();
        
        // The fallbacks are updated even when no account exists, so later reads still return these
        // values.
        oauthLoginForRemoval = oauthLogin;
        oauthPageForRemoval = oauthPage;

        if(account != null && manager != null) {
            manager.setUserData(account, AuthenticationService.KEY_OAUTH_TOKEN, encrypt(newOAuthToken));
    		manager.setUserData(account, AuthenticationService.KEY_OAUTH_SECRET, encrypt(newOAuthSecret));
    		manager.setUserData(account, AuthenticationService.KEY_OAUTH_LOGIN, encrypt(oauthLogin));
    		manager.setUserData(account, AuthenticationService.KEY_OAUTH_PAGE, encrypt(oauthPage));
        }
    }


    synchronized public void setServer(String newServer){
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(PREF_SERVER, newServer);
        editor.commit();
    }

    /**
     * Set the flag that indicates whether the user needs to reregister.
     */
    synchronized public void setReregisterNeeded(boolean needed) {
    	// Ignored until the status is past RegistrationInProgress.
    	if ( getStatus().hasRegistered() ) {
	    	final SharedPreferences.Editor editor = this.prefs.edit();
	    	editor.putBoolean(PREF_REREGISTER_NEEDED, needed);
	        editor.commit();
    	}
    }
    
    /**
     * Get the flag that indicates whether the user needs to reregister.
     */
    synchronized public boolean isReregisterNeeded() {
    	// Also checks the status so a flag left from an earlier registration is not reported.
    	return this.prefs.getBoolean(PREF_REREGISTER_NEEDED, false) && getStatus().hasRegistered();
    }
    
    synchronized public void setMaxStrLength(String maxStrLength) {
    	final SharedPreferences.Editor editor = this.prefs.edit();
    	editor.putString(PREF_MAX_STR_LEN, maxStrLength);
        editor.commit();
    }
    
    @Override
    synchronized public String getMaxStrLength() {
    	return this.prefs.getString(PREF_MAX_STR_LEN, null);
    }
    
	/**
	 * @param newUsername new username for this account
	 * @return true if the account was updated (the new username is different)
	 */
	synchronized public boolean updateUsername(String newUsername) {
		final String oldUsername = getUsername();
		boolean updated = false;
		// The comparison ignores case, so a case-only change is not written. A null username
		// returns false.
		if(newUsername != null && !newUsername.equalsIgnoreCase(oldUsername)) {
			//change the current account
			final Account account = getAccount();
			getAccountManager().setUserData(account, AuthenticationService.KEY_USERNAME, encrypt(newUsername));
			updated = true;
		}
		return updated;
	}

    /**
     * Clears the stored activation preferences.
     * This method signals that the user should register/activate again.
     */
    public void setUnauthenticated() {
    	// Removes every key in this file, including server, lock timeout and OAuth fallbacks. The
    	// static in-memory fallbacks and the account itself are untouched.
    	final SharedPreferences.Editor editor = this.prefs.edit();
    	editor.clear();
    	editor.commit();
    	sendBroadcast(null);
    	clearSyncPollAlarm();
    }
    
    
    public void setStatus(Status newStatus) {
        setStatus(newStatus, null, null, null);
    }

    public void setStatus(Status newStatus, Bundle broadcastExtras) {
        setStatus(newStatus, null, null, broadcastExtras);
    }

    /**
     * Methods that change the "Activation status" of the app must use this as it also contains any logic necessary
     * if any sort of state change occurs (read - no regular commit statements).
     * @param newStatus - set status of the application to this value
     * @param user - credentials are saved permanently on the device
     * @param password
     */
    synchronized public void setStatus(Status newStatus, String user, String password, Bundle broadcastExtras) {
    	// The poll alarm is registered only on a transition into Activated.
    	if (newStatus != getStatus() && newStatus == Status.Activated) {
    		registerSyncPollAlarm();
    	}
    	
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(PREF_STATUS, newStatus.toString());

        // The account is created or removed before the commit. The broadcast comes after it, so
        // receivers reading getStatus see the new value.
        if (Status.RegistrationInProgress == newStatus) {
            createAccount(user, password, null);
        } else if (Status.Unauthenticated == newStatus) {
            removeAccount();
        }
        editor.commit();
        sendBroadcast(broadcastExtras);
    }

    public boolean hasOldUser() {
        return this.prefs.getString(PREF_UNAME, null) != null;
    }

    /**
     * Returns true when an account already exists (old data is just dropped) or when one is
     * created from old preference data.
     */
    synchronized public boolean migrateToAccount() {
    	boolean migrated = false;
    	
    	final Account account = getAccount();
    	if (account != null) {
    		removeData();
    		migrated = true;
    	} else {
	        String user = decrypt(prefs.getString(PREF_UNAME, null));
	        String pwd = decrypt(prefs.getString(PREF_PWD, null));
	
	        if (user != null) {
	        	//only migrate if there's a user
		    	String hash = decrypt(prefs.getString(PREF_PASSCODE_HASH, null));
		    	
		        // OAuth page and login are read without decrypt because setOauth*ForRemoval stores
		        // them unencrypted.
		        String oapage = prefs.getString(PREF_OAUTH_PAGE, null);
		    	String oalogin = prefs.getString(PREF_OAUTH_LOGIN, null);
		    	String token = decrypt(prefs.getString(PREF_OAUTH_TOKEN, null));
		    	String secret = decrypt(prefs.getString(PREF_OAUTH_SECRET, null));
		    	
		    	createAccount(user, pwd, null);
	    	
		        // If no account appears, OAuth data and passcode hash are not copied, yet the old
		        // data is still removed below.
		        if(getAccount() != null) {
		        	logger.info("Migrated user");
		        	migrated = true;
		    		setOAuthInfo(token, secret, oalogin, oapage);
		    		setPasscodeHash(hash);
		        } else {
		        	logger.info("Did not migrate user; account already existed");
		        }	
		        
		        removeData();
		        logger.info("Cleared old pref data");
	        }
    	}    
        return migrated;
    }
    
    /**
     * Status, server, lock timeout, reregister flag and max length are kept.
     */
    synchronized private void removeData() {
        final SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(PREF_UNAME);
        editor.remove(PREF_PWD);
        editor.remove(PREF_PASSCODE_HASH);
        editor.remove(PREF_OAUTH_PAGE);
        editor.remove(PREF_OAUTH_LOGIN);
        editor.remove(PREF_OAUTH_TOKEN);
        editor.remove(PREF_OAUTH_SECRET);
        editor.commit();    	
    }

    public void addAccount(final Context ctx) {
    	AccountManager accountManager = getAccountManager();
    	
    	// ctx must be an Activity or the cast throws ClassCastException.
    	accountManager.addAccount(getAccountType(this.ctx), "authtoken",
    			null, null, (Activity)ctx, null, null);
    
    }	

    synchronized public void removeAccount() {
        final AccountManager accountManager = AccountManager.get(ctx);
        Account account = getAccount();
        
        if (account != null) {
            // Removal is asynchronous with no callback, so the account may still be listed right
            // after this returns.
            accountManager.removeAccount(account, null, null);
        }
    }
    
    //We have to synchronize this so we don't have two different threads creating the same account
    synchronized private void createAccount(final String username, final String password, final String passcodeHash) {
    	final AccountManager accountManager = AccountManager.get(ctx);
    	
    	Account account = getAccount();
    	if (account != null) {
    		// remove the existing account first, then retry the creation once it is gone
    		accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
				
				@Override
				public void run(AccountManagerFuture<Boolean> job) {
					try {
						if ( job != null && job.getResult(2, TimeUnit.SECONDS).booleanValue() ) {
							getInstance(ctx).createAccount(username, password, passcodeHash);
						}
					} catch (Exception e){
						logger.info("Tried to remove account, had an issue " + e.getMessage());
					}
				}
			}, null);
    	} else {
	    	final Bundle userData = new Bundle();
	    	userData.putString(AuthenticationService.KEY_USERNAME, encrypt(username));
	    	userData.putString(AuthenticationService.KEY_PASSWORD, encrypt(password));
	    	// A blank passcode hash is left out of the user data.
	    	if ( passcodeHash != null && !passcodeHash.trim().equals("") ) {
	    		userData.putString(AuthenticationService.KEY_PASSCODE_HASH, encrypt(passcodeHash));
	    	}
	    	// The account name is the plain username. The account password and all user data are
	    	// encrypted.
	    	account = new Account(username, getAccountType(this.ctx));
	    	accountManager.addAccountExplicitly(account, encrypt(password), userData);
    	}
    } 

    
    public static String getAccountType(Context ctx) {
    	return ctx.getResources().getString(R.string.account_type);
    }
    
    /**
     * @return all {@link Account}s of this app's account type.
     */
    public Account[] getAccounts() {
        return getAccountManager().getAccountsByType(getAccountType(ctx));
    }
    
    public Account getAccount() {
    	Account account = null;
    	final Account[] accounts = getAccounts();
    	if (accounts != null && accounts.length != 0) {
    		// Only the first account of this type is used; any others are ignored.
    		account = accounts[0];
    	}
    	return account;
    }

	private AccountManager getAccountManager() {
		return AccountManager.get(this.ctx);
	}
	
    //Broadcast to anyone who needs to know we've activated/deactivated that we've done so
    private void sendBroadcast(Bundle extras) {
        //set up the broadcast
        final Intent broadcastIntent = new Intent();
        // Local broadcast, so only receivers in this process get it.
        broadcastIntent.setAction("crm.ACTIVATION_STATUS_CHANGE");
        if(extras != null) {
        	broadcastIntent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcastIntent);
    }

    private PendingIntent getSyncPollPendingIntent() {
        final Intent pendingIntent = TransportService.SYNC_POLL.getIntentForOperation(ctx);
        // Register and clear must build this with the same request code and flags, or cancel will
        // not match the registered alarm.
        return PendingIntent.getService(ctx, 0, pendingIntent, 0);
    }
    
    public void registerSyncPollAlarm() {
    	// poll every half hour
    	AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    	// ELAPSED_REALTIME does not wake the device. A first trigger at 0 is already past, so the
    	// first poll fires right away.
    	alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_HALF_HOUR, getSyncPollPendingIntent());
    }
    
    //Stop polling
    private void clearSyncPollAlarm() {
    	AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(getSyncPollPendingIntent());
    }

    private byte[] getKey() {
        // The SHA-1 digest is 20 bytes; the first 16 form a 128-bit key. The key is derived again
        // on every call.
        byte[] digest = DigestUtils.sha("as091;2jk3n1ud" + deviceId); // using SHA as a KDF to make key from deviceId
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return key;
    }

    private String encrypt(String clearText) {
        // null passes through as null in both directions.
        return clearText == null ? null : Encryption.encryptPassword(clearText, getKey(), true);
    }

    private String decrypt(String encryptText) {
        return encryptText == null ? null : Encryption.decryptPassword(encryptText, getKey(), true);
    }

    public static interface TimeoutSettingListener {
    	public void onTimeoutSettingChange(int minutes);
    }
}
