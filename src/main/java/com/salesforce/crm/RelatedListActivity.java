/*
 * List activity for the children of one parent row in a related list. It reuses
 * SCObjectListActivity with its own layout. intentForParent puts the related object name, the
 * parent's primary id and the related-list id into the URI path, and passes the parent's
 * description as an extra.
 */
package com.salesforce.crm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.salesforce.crm.datastore.SCRelated;
import com.salesforce.crm.datastore.SObject;

public class RelatedListActivity extends SCObjectListActivity {

    static final String EXTRA_PARENT_NAME = "parent_name";

    public static Uri uriForParent(SObject row, SCRelated relatedList) {
        //e.g. com.salesforce.crm:///list/Account/001x0004789/0
        return Uri.withAppendedPath(SCObjectListActivity.BASE_URI, relatedList.getRelatedObject().getName()+"/"+row.getPrimaryId()+"/"+relatedList.getRelatedListId());
    }

    public static Intent intentForParent(Context ctx, SObject row, SCRelated relatedList) {
        Intent i = new Intent(ctx, RelatedListActivity.class);
        i.setData(uriForParent(row, relatedList));
        // Read by RelatedListFragment.getTitleText to name the parent in the screen title.
        i.putExtra(EXTRA_PARENT_NAME, row.getDescription());
        return i;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.related_listview;
    }
}
