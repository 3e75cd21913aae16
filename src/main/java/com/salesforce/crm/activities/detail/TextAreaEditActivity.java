package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.BaseActivity;

/**
 * Hosts the TextAreaEditFragment.
 */
public class TextAreaEditActivity extends BaseActivity
    implements TextAreaEditFragment.ResultListener {

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The fragment is added only on first creation; after recreation the restored one is kept.
        if (savedState == null) {
            setContentViewToFragment(new TextAreaEditFragment());
        }

        // The Activity is not actually longer lived than the fragment it hosts since it is only
        // seen using the fragment. So, it is safe to use getIntent() even after orientation change
        // since this Intent was the one that started the Activity in the first place.
        getSupportActionBar().setTitle(getIntent().getStringExtra(TextAreaEditFragment.EXTRA_FIELD_LABEL));
    }

    @Override
    public void onTextAreaEditResult(Fragment src, String newValue) {
        Intent data = new Intent();
        // The caller reads the edited text under "selected_value".
        data.putExtra("selected_value", newValue);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onTextAreaEditCanceled(Fragment src) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
