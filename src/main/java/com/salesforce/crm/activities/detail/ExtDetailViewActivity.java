/*
 * Turns an incoming intent into the detail screen's first fragment. If the URI has the same scheme
 * as Actions.BASE_SFDC_URI and exactly one path segment of 18 characters, that segment becomes the
 * "df_pk_id" argument of a new DetailViewFragment. Any other URI shows a long toast, cancels the
 * activity and returns null.
 */
package com.salesforce.crm.activities.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.salesforce.crm.Actions;
import com.salesforce.crm.R;

import java.util.List;

public class ExtDetailViewActivity extends DetailViewActivity {
	@Override
	protected Fragment makeInitialPrimaryFragment() {
		Intent intent = getIntent();
		Uri uri = intent.getData();
		
		// Validate the URI
		if (uri.getScheme().equals(Actions.BASE_SFDC_URI.getScheme())) {
			List<String> pathSegs = uri.getPathSegments();
			// For example, one 18-character segment passes, while two segments or a 15-character
			// segment fall through to the error path.
			if (pathSegs.size() == 1) {
				String id = pathSegs.get(0);
				if (id.length() == 18) {
					// Build the fragment with the URI
					Bundle args = new Bundle();
					args.putString("df_pk_id", id);
					DetailViewFragment fragment = new DetailViewFragment();
					fragment.setArguments(args);
					return fragment;
				}
			}
		}
		
		// We're getting invoked with a bad intent
		String errMsg = getString(R.string.ext_intent_not_valid, uri.toString());
		Toast toast= Toast.makeText(this, errMsg, Toast.LENGTH_LONG);
		toast.show();
		setResult(RESULT_CANCELED);
		finish();
		return null;
	}
}
