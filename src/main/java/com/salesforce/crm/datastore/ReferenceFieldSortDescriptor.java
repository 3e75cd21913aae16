/*
 * Sorts on a reference field by handing its field path to the path-based sort.
 */
package com.salesforce.crm.datastore;

public class ReferenceFieldSortDescriptor extends FieldPathSortDescriptor {

    public ReferenceFieldSortDescriptor(SCField f, boolean ascending) {
        super(f.makeFieldPath(), ascending);
    }

}
