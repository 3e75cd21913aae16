package com.salesforce.crm.activities.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.R;

/**
 * Activity for hosting the SigCaptureEntryFragment/SigCaptureCreateAttachementFragment.
 */
public class SigCaptureActivity extends BaseActivity {

    /** Selects whether the signature is saved as an attachment or returned as a file URI. */
    static final String ARG_SAVE_TO_ATTACHMENT = "save_to_attachemnt";

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getSupportActionBar().setTitle(R.string.enter_sig);
        // The fragment is added only on first creation. After recreation the restored fragment is
        // kept rather than replaced.
        if (savedState == null) {
            // A missing flag defaults to false, which gives the plain entry fragment returning a
            // file URI.
            boolean saveToAttach = getIntent().getBooleanExtra(ARG_SAVE_TO_ATTACHMENT, false);
            Fragment f;

            if (saveToAttach) {
                 f = new SigCaptureCreateAttachementFragment();
            } else {
                f = new SigCaptureEntryFragment();
            }
            setContentViewToFragment(f);
        }
    }
}
