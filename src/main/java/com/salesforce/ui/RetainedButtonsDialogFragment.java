/*
 * Retains the buttons dialog fragment across configuration changes. Before the view is torn down
 * it clears the dialog's dismiss message, so the teardown does not deliver a dismiss callback that
 * would remove the retained fragment.
 */
package com.salesforce.ui;

import android.app.Dialog;
import android.os.Bundle;

public abstract class RetainedButtonsDialogFragment extends ButtonsDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
    
    @Override
    public void onDestroyView() {
        Dialog d = getDialog();
        if (d != null) {
            d.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
