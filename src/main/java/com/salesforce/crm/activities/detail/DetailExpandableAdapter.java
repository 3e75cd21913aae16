/*
 * Shows a record's layout sections as collapsible groups, with each section's items as children.
 * Group header rows are built here from the section label. Child rows and child clicks are handed
 * to the Section, with renderers from the factory. A UiServicesProvider has to be supplied through
 * setUiServicesProvider, which passes it to both sections and renderers. showLayoutItem finds a
 * layout item's flat list position, expands its section if needed, and scrolls to it.
 */
package com.salesforce.crm.activities.detail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.ListViewHelper;

class DetailExpandableAdapter
    extends BaseExpandableListAdapter 
    implements ExpandableListView.OnChildClickListener, DetailAdapterBase {

    private final LayoutInflater inf;
    private final SObject row;
    private final DetailSections sections;
    
    /**
     * Arrives without UiServices; setUiServicesProvider supplies them before the list is rendered.
     */
    private final DetailRowRenderers.RendererFactory renderers;
    
    /**
     * Marks inflated group rows so a recycled child row is never reused as a group header.
     */
    private static final String GROUP_TAG = "GROUP_TAG";
    
    DetailExpandableAdapter(LayoutInflater inf, DetailRowRenderers.RendererFactory renderers, 
            DetailSections sections, SObject row) {
        this.inf = inf;
        this.row = row;
        this.sections = sections;
        
        // UiServices are supplied later via setUiServicesProvider, once bound to display
        this.renderers = renderers; 
    }
    
    void setUiServicesProvider(UiServicesProvider services) {
        sections.setUiServicesProvider(services);
        renderers.setUiServicesProvider(services);
    }

    @Override
    public SObject getRow() {
        return row;
    }
    
    @Override
    public DetailSections getLayoutSections() {
        return sections;
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sections.getSection(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.getSection(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return sections.getSection(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and are not unique across groups, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // only reuse convertView if it was tagged as a group view here
        if (convertView == null || !GROUP_TAG.equals(convertView.getTag())) {
            convertView = inf.inflate(R.layout.detail_view_row_twistie, parent, false);
            convertView.setTag(GROUP_TAG);
        }
        
        TextView nameView = (TextView)convertView.findViewById(R.id.row_name);
        nameView.setText(sections.getSection(groupPosition).getLabel(row.getContext()));
       
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        Section section = sections.getSection(groupPosition);
        
        return section.getChildView(childPosition, inf, renderers, convertView, row);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    @SuppressWarnings("deprecation")
	private int getOveralPosition(ExpandableListView parent, int groupPos, int childPos) {
        // Converts the group/child pair to an index in the flat list, which counts headers and the
        // children of expanded groups only.
        long packedPosition = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
        return parent.getFlatListPosition(packedPosition);
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
            
            Section section = sections.getSection(groupPosition);
            int overallPosition = getOveralPosition(parent, groupPosition, childPosition);
            // Marks the flat row as checked so it shows as selected; the Section's return value
            // says whether the click was handled.
            parent.setItemChecked(overallPosition, true);
            return section.onChildClick(parent.getContext(), childPosition, row);
        }

    @SuppressWarnings("deprecation")
	@Override
    public void showLayoutItem(SCLayout.SCLayoutItem item, ListView lv) {
        ExpandableListView elv = (ExpandableListView)lv;
        
        // pos counts flat rows: one per section header, plus that section's items only when it is
        // expanded. Example: A has 3 items and is expanded, B has 2 and is collapsed, and the
        // target is B item 1. A gives 1+3=4, B's header makes 5, and adding i=1 gives 6, after B
        // is expanded.
        int pos = 0;
        int sectionIdx = 0;
        for (Section s : sections) {
            pos += 1; // for header
            
            for (int i = 0; i < s.size(); i++) {
                // Stops at the first equal item; when none matches, nothing expands or scrolls.
                if (s.getItem(i).equals(item)) {
                    
                    // item found, if section isn't expanded, expand it, then scroll to item
                    if (!elv.isGroupExpanded(sectionIdx)) {
                        elv.expandGroup(sectionIdx);
                    }
                    
                    pos += i;
                    ListViewHelper.smoothScrollToPosition(lv, pos);
                    return;
                }
            }
            
            // Collapsed sections add only their header, because their items are not in the flat
            // list.
            if (elv.isGroupExpanded(sectionIdx)) {
                pos += s.size();
            }
            
            sectionIdx++;
        }
    }
}
