package com.salesforce.crm.activities.detail;

/**
 * Provides access to a UiServices instance.
 */
public interface UiServicesProvider {
    /**
     * TextDialChooseDialogFragment calls this on each action instead of keeping a UiServices of
     * its own.
     */
    public UiServices getUiServices();
}
