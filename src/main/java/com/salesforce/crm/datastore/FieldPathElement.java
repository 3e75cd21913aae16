/*
 * Holds one step of a FieldPath, a pair with either a field or a name set and the other half null.
 * The getters only assert the matching half, so with assertions off the wrong getter returns null.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.util.Pair;

public class FieldPathElement extends Pair<SCField, String> {

    FieldPathElement(SCField field) {
        super(field, null);
    }

    FieldPathElement(String name) {
        super(null, name);
    }

    public boolean isField() {
        return first != null;
    }

    public SCField getField() {
        assert first != null : "getField called but this FieldPath is not a field";
        return first;
    }

    public String getName() {
        assert second != null : "getName called but this FieldPath is not a fieldname";
        return second;
    }

    @Override
    public String toString() {
        return first != null ? "Field:" + first.getName() + "("+first.getFieldId()+")" : "Name:" + second;
    }
}
