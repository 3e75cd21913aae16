package com.salesforce.crm;

public interface SearchableFragment {
    /**
     * Handle a local search request and return true if it was handled.
     */
    boolean onSearchRequested();
}
