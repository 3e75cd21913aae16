/*
 * A record form: its identity, record type, default status, edit and view layouts, and per-field
 * picklists.
 */
package com.salesforce.crm.datastore;

public interface SCForm {
	public int getFormId();

	public String getName();

	public String getRecordTypeId();

	public boolean isDefaultForm();

	public SCLayout getEdit();

	public SCLayout getView();
	
	public SCPicklist getPicklist(int fieldId);
}
