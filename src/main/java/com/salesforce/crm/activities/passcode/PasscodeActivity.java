package com.salesforce.crm.activities.passcode;

import android.os.Bundle;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;

/**
 * Simple activity shell to hold a passcode fragment.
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


    @Override
    public void onBackPressed() {
        // don't finish - we want them to _enter_ a passcode.
        moveTaskToBack(true);  // leaves app. will go again to passcode page when returning.
    }
}
