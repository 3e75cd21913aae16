/*
 * Picklist bound to one field id; it starts with an empty list and remembers the first default
 * entry as entries are added.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;

public class SCPicklist extends SCPicklistEntries {
    final private int fieldId;
    private SCPicklistEntry def;

    SCPicklist(int fieldId) {
        super(Lists.<SCPicklistEntry>newArrayList());
        this.fieldId = fieldId;
    }

    public int getFieldId() {
        return fieldId;
    }

    @Override
    public void addItem(SCPicklistEntry o) {
        super.addItem(o);
        // The first default wins, and later default entries are stored but do not replace it;
        // entries added through addItem(int, entry) skip this check.
        if (def == null && o.isDefault()) {
            def = o;
        }
    }

    public SCPicklistEntry getDefaultItem() {
        return def;
    }
}
