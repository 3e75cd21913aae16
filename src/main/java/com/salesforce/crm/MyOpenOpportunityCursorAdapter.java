/*
 * A four-item opportunity list adapter that shows Probability as the main field, with CloseDate
 * top right and Amount bottom right.
 */
package com.salesforce.crm;

import android.content.Context;
import android.database.Cursor;

import com.salesforce.crm.datastore.SCObject;

public class MyOpenOpportunityCursorAdapter extends FourItemCusrorAdapter {
	public MyOpenOpportunityCursorAdapter(Context context, SCObject scobject, Cursor c, int flags) {
		super(context, scobject, c, flags,
			  "Probability",	// Main
			  "CloseDate",		// Top Right
			  "Amount"); 		// Bottom right
	}
}
