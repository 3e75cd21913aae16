package com.salesforce.crm;

/**
 * Indicates that the secondary fragment is not used.
 */
public interface NoSecondaryFragment {
}
