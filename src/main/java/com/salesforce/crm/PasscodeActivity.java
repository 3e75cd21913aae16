package com.salesforce.crm;

import android.os.Bundle;

/**
 * Activity which displays the passcode screen.
 *
 * It turns off BaseActivity's passcode check so that it doesn't fire up a passcode over itself.
 */
public class PasscodeActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.passcode);
	}

	@Override
	protected boolean shouldCheckPasscodeLock() {
		return false;
	}

	@Override
	protected boolean shouldHaveHomeMenu() {
		return false;
	}

	// Don't allow back-stepping out of the passcode screen
	@Override
	public void onBackPressed() { /* Not allowed */}
}
