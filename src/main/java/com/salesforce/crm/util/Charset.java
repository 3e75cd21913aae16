package com.salesforce.crm.util;

/**
 * Common, Frequently used character set names
 *
 */
public interface Charset 
{
    /**
     * UTF8
     */
    String  UTF8 = "UTF-8";
    /**
     * Old charset for English
     */
    String US_ASCII = "US-ASCII";
}
