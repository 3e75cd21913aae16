/*
 * Holds either a loaded record or the exception that stopped the load; each constructor sets one
 * side and leaves the other null.
 */
package com.salesforce.crm.activities.detail;

import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.util.Pair;

/**
 * The result class used by the SObjectLoader.
 *
 */
public class SObjectLoaderResult extends Pair<SObject, Exception> {
    SObjectLoaderResult(SObject o) {
        super(o, null);
    }

    SObjectLoaderResult(Exception ex) {
        super(null, ex);
    }

    public SObject getSObject() {
        return first;
    }

    public Exception getException() {
        return second;
    }
}
