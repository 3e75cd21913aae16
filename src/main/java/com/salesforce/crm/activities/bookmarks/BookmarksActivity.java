/*
 * Hosts the bookmarks list in a single-fragment activity and opens a record's detail screen when a
 * row is picked; makeUiIntent pairs the activity with BookmarksFragment for callers that navigate
 * here.
 */
package com.salesforce.crm.activities.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.salesforce.crm.BaseActivity;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.ui.UiIntent;

// Shows the list of bookmarked records.
public class BookmarksActivity extends BaseActivity implements TitleAndListViewFragment.OnListItemClick {
	public static UiIntent makeUiIntent(Context ctx) {
	    return new UiIntent(ctx, BookmarksActivity.class, BookmarksFragment.class, null);
	}

    public BookmarksActivity() {
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the existing fragment, so adding a new one
		// here would stack a second copy.
		if (savedInstanceState == null) {
		    setContentViewToFragment(new BookmarksFragment());
		}
    }

    public void onDetailRecordSelected(Fragment sender, String type, String id) {
        UiIntent intent = DetailViewFragment.makeIntent(this, id);
        startActivityForResult(intent.getIntent(), 1);
    }

    public void onNoRecordSelected(Fragment sender) {}
}
