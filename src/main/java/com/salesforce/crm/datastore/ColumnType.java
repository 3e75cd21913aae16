/*
 * Maps Salesforce field type names to one of four storage column types, each with a default value.
 * Any type name not in the table resolves to TEXT, and that includes null.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps Salesforce field types to internal column types/defaults
 */
public enum ColumnType {
    TEXT, INTEGER, REAL, BLOB;
    
    private static final Map<String,ColumnType> sfdcTypeMappings;
    
    
    static {
        // The mutable map is filled once here and then exposed only through an unmodifiable
        // wrapper, so lookups cannot change it.
        HashMap<String,ColumnType> m = Maps.newHashMap();
        m.put("boolean", INTEGER);
        m.put("int" , INTEGER);
        m.put("i4",INTEGER);
        m.put("double", REAL);
        m.put("date", INTEGER);
        m.put("datetime", INTEGER);
        m.put("base64", BLOB);
        m.put("currency", REAL);
        m.put("percent", REAL);
        sfdcTypeMappings = Collections.unmodifiableMap(m);
    }
    
    public String getDefaultValue() {
        if( this == INTEGER || this == REAL) {
            return "0";
        }
        return "";
    }
        
    /**
     * The lookup is case-sensitive. For example, "date" gives INTEGER, while "Date" or "string"
     * gives TEXT.
     */
    public static ColumnType fromSfdcType(String sfdcType) {
        ColumnType ts = sfdcTypeMappings.get( sfdcType);
        return ts == null ? TEXT : ts;
    }
}
