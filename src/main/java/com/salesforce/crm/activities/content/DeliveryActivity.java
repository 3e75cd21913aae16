/*
 * Hosts the delivery chooser as a reference picker. makeIntent copies cc, subject and body from a
 * delivery URL into intent extras, and picking a record launches a plain-text ACTION_SEND
 * prefilled by the chooser, then closes this screen.
 */
package com.salesforce.crm.activities.content;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.salesforce.crm.activities.detail.ReferencePickerActivity;

public class DeliveryActivity extends ReferencePickerActivity {
    private DeliveryChooserFragment chooser;
    
    public static Intent makeIntent(Context ctx, String contentDeliveryUrl) {
        Intent i = new Intent(ctx, DeliveryActivity.class);
        DeliveryChooserFragment.addParamsFromDeliveryUrl(ctx, i, contentDeliveryUrl);
        return i;
    }

    @Override
    protected void loadContentView() {
        chooser = new DeliveryChooserFragment();
        setContentViewToFragment(chooser);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // If loadContentView did not set chooser in this instance, it is recovered from the
        // fragment in the content container.
        if (chooser == null) {
            chooser = (DeliveryChooserFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }
    
    @Override
    public void onDetailRecordSelected(Fragment src, String type, String rowId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        chooser.addEmailParams(intent, type, rowId);
        startActivity(intent);
        // Finishing removes the picker once the send intent has been started.
        finish();
    }
}
