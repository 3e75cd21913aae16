/*
 * A checked exception that carries only a text message.
 */
package com.salesforce.crm.udas;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String string) {
		super(string);
	}
}
