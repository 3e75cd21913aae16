/*
 * List fragment for a related list that reads its parameters back from the activity's URI. The
 * third-from-last path segment is the object type, the second-from-last is the parent primary id,
 * and the last is the related-list id. It builds a RelatedListViewQueryProvider for that parent
 * and titles the screen with the parent name and the type's plural label.
 */
package com.salesforce.crm;

import android.content.Intent;

import com.salesforce.crm.datastore.ListViewDefinition;

import java.util.List;

public class RelatedListFragment extends SCObjectListViewFragment {

    @Override
    protected String getSCObjectName(Intent i) {
        //com.salesforce.crm:///list/Account/001x0004789/0
        List<String> segs = i.getData().getPathSegments();
        // For .../list/Account/001x0004789/0 this gives "Account"; counting from the end keeps it
        // independent of the path prefix.
        return segs.get(segs.size() - 3);
    }

    @Override
    protected String getPersistentListViewNameSuffix() {
        return " Rel";
    }

    @Override
    protected CharSequence getTitleText() {
        String pn = getActivity().getIntent().getStringExtra(RelatedListActivity.EXTRA_PARENT_NAME);
        String type = this.scobject.getPlural();
        // pn is null when the intent lacks the parent-name extra.
        return getString(R.string.related_listview_title, pn, type);
    }

    @Override
    protected ListViewQueryProvider makeListQueryProvider(ListViewDefinition lv, String filterConstraint) {
        List<String> segs = getActivity().getIntent().getData().getPathSegments();
        String pkId = segs.get(segs.size()-2);
        // Integer.valueOf below throws NumberFormatException if this last segment is not numeric.
        String relId = segs.get(segs.size() - 1);
        return new RelatedListViewQueryProvider(databases.getDataDb(),
                databases.getSchemaFactory(),
                scobject,
                lv,
                pkId,
                Integer.valueOf(relId));
    }
}
