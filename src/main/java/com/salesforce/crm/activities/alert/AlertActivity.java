package com.salesforce.crm.activities.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.salesforce.crm.R;

/**
 * Represent a full activity which displays an alert.
 *
 */
public class AlertActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert);
    }
}
