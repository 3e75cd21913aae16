package com.salesforce.crm.udas;

/**
 * Values of UDAS record status.
 */
public enum StatusCode {
    COMPLETE(2), 
    IN_PROGRESS(3);
    
    private final int value;
    
    private StatusCode(int v) {
        this.value = v;
    }
    
    /**
     * Returns the integer value of this status code as used in the UDAS protocol.
     */
    public int getUdasValue() {
        return this.value;
    }
    
    /**
     * Returns the UDAS enumeration value for the given integer.
     * @param i
     * @return a literal enum value that matches the given integer, <code>null</code> if no matches.
     */
    public static StatusCode fromUdasValue(int i) {
        // Unknown values return null rather than throwing, so callers must handle null.
        for (StatusCode v : StatusCode.values()) {
            if (v.value == i) {
                return v;
            }
        }
        return null;
    }
    
    /**
     * Convenience variant of {@link #fromUdasValue(int)} that takes a string as the UDAS value of
     * the status code and returns the corresponding enum.
     */
    public static StatusCode fromUdasValue(String v) {
        // A null string gives null, but a non-numeric string throws NumberFormatException from
        // Integer.valueOf.
        return v == null ? null : fromUdasValue(Integer.valueOf(v));
    }
}
