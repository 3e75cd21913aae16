/*
 * Holds one picklist option: value, display label, sort position, default marker and an optional
 * validFor bitmask of the controller positions under which the entry is valid. Entries are built
 * from a cursor row, by copying another entry, or by the two factory methods for a none choice and
 * for a value not found in the list.
 */
package com.salesforce.crm.datastore;

import android.content.Context;

import com.salesforce.crm.R;
import com.salesforce.crm.db.CursorHelper;

public class SCPicklistEntry {

    public static SCPicklistEntry makePicklistEntryNone(Context context) {
        // The none choice has an empty value, so isThisValue matches it for both empty and null
        // values; it has sort order -1 and no validFor bitmask.
        return new SCPicklistEntry(context.getString(R.string.picker_none), "", false, null, -1);
    }

    public static SCPicklistEntry makeInactiveValue(String val) {
        // A null value becomes an empty string, so this entry's value and label are never null.
        if (val == null) val = "";
        return new SCPicklistEntry(val, val, false, null, -1);
    }

    final private String value;
    final private String label;
    final private int sortOrder;

    final private boolean isDefault;
    final private byte[] validfor;

    SCPicklistEntry(CursorHelper c) {
        this(c.getString("label"), c.getString("value"),
             c.getInt("isDefault") > 0,
             c.getBlob("validFor"),
             c.getInt("sortOrder"));
    }

    /**
     * Takes label, value, default marker and sort order from the row, but reuses the validFor
     * bitmask of the entry with the same value in the given picklist.
     */
    SCPicklistEntry(CursorHelper c, SCPicklist picklist) {
        this(c.getString("label"),
             c.getString("value"), c.getInt("isDefault") > 0,
             getValidFor(c.getString("value"), picklist),
             c.getInt("sortOrder"));
    }

    private static byte[] getValidFor(String val, SCPicklist picklist) {
        SCPicklistEntry e = picklist.getItemWithValue(val);
        return e.getValidFor();
    }

    protected SCPicklistEntry(SCPicklistEntry entry) {
        this(entry.getLabel(), entry.getValue(),
             entry.isDefault(),
             entry.getValidFor(),
             entry.getSortOrder());
    }

    SCPicklistEntry(String label, String value, boolean isDefault, byte[] validfor, int sortOrder) {
        super();
        this.label = label;
        this.value = value;
        this.isDefault = isDefault;
        this.validfor = validfor;
        this.sortOrder = sortOrder;
    }

    public boolean isThisValue(String val) {
        // Matches ignoring case; a null argument matches only an entry whose value is empty.
        return value.equalsIgnoreCase(val) || (val == null && value.length() == 0);
    }

    public String getLabel() {
        // Uses the value when the label is null or empty.
        return label != null && label.length() != 0 ? label : value;
    }

    public String getValue() {
        return value;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isValidForControllerIndex(int pos) {
        // Without a bitmask the entry is valid for no controller value.
        if (validfor == null || validfor.length == 0) return false;
        // Bits are read most significant first within each byte: position 10 gives byte 1 and mask
        // 0x80 >> 2 = 0x20. Positions past the end of the array return false.
        int bidx = pos >> 3;
        byte bendmask = (byte) (0x80 >> (pos % 8));
        return (bidx < validfor.length && (validfor[bidx] & bendmask) != 0);
    }

    protected byte[] getValidFor() {
        return validfor;
    }
}
