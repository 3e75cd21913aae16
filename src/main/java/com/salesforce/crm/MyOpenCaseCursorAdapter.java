/*
 * A four-item case list adapter that shows CaseNumber as the main field, with AccountId top right
 * and ContactId bottom right.
 */
package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;

import com.salesforce.crm.datastore.SCObject;

public class MyOpenCaseCursorAdapter extends FourItemCusrorAdapter {
	public MyOpenCaseCursorAdapter(Context context, SCObject scobject, Cursor c, int flags) {
		super(context, scobject, c, flags,
			  "CaseNumber",	// Main
			  "AccountId",	// Top Right
			  "ContactId"); // Bottom right
	}
}
