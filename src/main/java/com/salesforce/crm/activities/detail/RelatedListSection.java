/*
 * Renders a detail-page section whose rows are the record's related lists, each shown with its
 * label and icon. Tapping a row opens that related list for the current record, and
 * getIndexOfRelatedListId maps a related list id back to its row position.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.activities.list.RelatedListActivity;
import com.salesforce.crm.datastore.SCRelated;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.UiIntent;

import java.util.List;

class RelatedListSection extends SectionImpl<SCRelated> {

    private static final String RL_TAG = "RL_TAG";

    RelatedListSection(String label, List<SCRelated> lists) {
        super(label, lists);
    }

    @Override
    View getChildView(int childPosition, LayoutInflater inf, DetailRowRenderers.RendererFactory renderers, View convertView, SObject row) {
        // The tag marks views built here, so a recycled view from another kind of section is
        // inflated afresh instead of being reused.
        if (convertView == null || !RL_TAG.equals(convertView.getTag())) {
            convertView = inf.inflate(R.layout.mixed_list_item, null);
            convertView.setTag(RL_TAG);
            convertView.setBackgroundResource(R.drawable.detail_view_item_background_states);
        }
        TextView lbl = (TextView)convertView.findViewById(android.R.id.text1);
        ImageView icon = (ImageView)convertView.findViewById(R.id.item_icon);
        SCRelated rl = getItem(childPosition);
        lbl.setText(rl.getLabel());
        icon.setImageBitmap(rl.getIcon());
        return convertView;
    }

    @Override
    boolean onChildClick(Context ctx, int childPosition, SObject row) {
        // Returns true to mark the click as handled once the related list screen has been started.
        UiIntent i = RelatedListActivity.intentForParent(ctx, row, getItem(childPosition));
        getUiServices().startActivityForResult(i, null);
        return true;
    }

    /**
     * Linear scan in row order; the first match wins, and -1 means no row has that id.
     */
    public int getIndexOfRelatedListId(int relId) {
        int idx = 0;
        for (SCRelated r : this) {
            if (r.getRelatedListId() == relId) {
                return idx;
            }
            idx++;
        }
        return -1;
    }
}
