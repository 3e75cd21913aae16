package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Filters;

import java.util.logging.Logger;

/**
 * Registered while an activity is in front. When the transport service reports that the local
 * data was wiped, the activity re-checks its activation, which sends the user back to account
 * setup and finishes the activity.
 */
public class ErasedDataBroadcastReceiver extends BroadcastReceiver {
    private static final Logger logger = AXMLog.getLogger(ErasedDataBroadcastReceiver.class);

    private final BaseActivity activity;

    public ErasedDataBroadcastReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    public void register() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(this,
                Filters.filterWithActions(Actions.ACTION_DATA_ERASED));
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("data erased, leaving " + activity.getClass().getSimpleName());
        activity.checkStillActivated();
    }
}
