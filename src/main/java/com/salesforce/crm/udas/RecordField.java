package com.salesforce.crm.udas;

/** Fields in a streamed UDAS record. These strings represent UDAS protocol elements. */
public interface RecordField {
    
    /** Identifier of each record. Contains a globally unique id or DB primary key */
    String IDENTIFIER = "1";
    
    /**
     * Server status of the record. Only valid for Record parsing. 
     */
    String STATUS_CODE = "2";
    
    /**
     * Result of the last record server operation. Only valid for Record parsing. 
     */
    String RESULT_CODE = "3";
    
    /**
     * Human readable error message. Only valid if the result code is bad.
     * Might target end users. Only valid for parsed Records
     */
    String ERROR_MESSAGE = "4";
    
    /**
     * Permanent record id of an added record. Only valid with an add operation.
     */
    String NEW_RECORD_ID = "5";
    
    /** Timestamp when the server processed this record */
    String COMPLETION_TIME  = "6";
    
    /**
     * The SOAP fault code
     */
    String SOAP_ERROR_CODE = "7";
    
    /**
     * The SOAP error message
     */
    String SOAP_ERROR_MSG = "8";

}
