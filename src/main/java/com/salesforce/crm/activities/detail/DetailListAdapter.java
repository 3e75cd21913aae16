/*
 * Shows the single section of a record's detail layout as a flat list. Counts, items and views
 * come from that one Section, and the renderer factory supplies view types. The constructor
 * rejects any DetailSections whose size is not 1, so every list position maps straight into
 * section 0. A click checks the tapped position and then passes it to the section. showLayoutItem
 * scrolls to the first position whose item equals the requested layout item.
 */
package com.salesforce.crm.activities.detail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.salesforce.crm.datastore.SCLayout;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.ListViewHelper;

/**
 * Adapter for a layout with a single section, shown as a flat list.
 */
class DetailListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DetailAdapterBase {
    private final LayoutInflater inflater;
    private final DetailSections sections;
    private final Section section;
    private final SObject row;
    private DetailRowRenderers.RendererFactory renderers;

    DetailListAdapter(LayoutInflater inflater, DetailRowRenderers.RendererFactory rendererFactory, DetailSections sections, SObject row) {
        // A layout with zero or two sections fails here, because every other method indexes only
        // into section 0.
        if (sections.size() != 1) throw new IllegalStateException("Sections must only have 1 section for DetailListAdapter");
        this.inflater = inflater;
        this.sections = sections;
        this.section = sections.getSection(0);
        this.row = row;
        this.renderers = rendererFactory;
    }

    /**
     * Gives the same provider to both the section and the renderer factory, the two objects that
     * draw rows and handle clicks for this list.
     */
    void setUiServicesProvider(UiServicesProvider provider) {
        // pass along to the section and renderers
        section.setUiServicesProvider(provider);
        renderers.setUiServicesProvider(provider);
    }

    @Override
    public DetailSections getLayoutSections() {
        return sections;
    }

    @Override
    public SObject getRow() {
        return row;
    }

    @Override
    public int getCount() {
        return section.size();
    }

    @Override
    public Object getItem(int position) {
        return section.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are just positions, so the third row has ID 2.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return renderers.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Assumes each item in the section is an SCLayoutItem. The renderer picked for the item
        // and row decides the type, which must fall below getViewTypeCount as Android adapters
        // require.
        SCLayout.SCLayoutItem item = (SCLayout.SCLayoutItem)section.getItem(position);
        return renderers.getRenderer(item, row).getItemViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return section.getChildView(position, inflater, renderers, convertView, row);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView)parent;
        // Marks the row as checked in the ListView before the section acts on the click.
        listView.setItemChecked(position, true);
        section.onChildClick(parent.getContext(), position, row);
    }

    @Override
    public void showLayoutItem(SCLayout.SCLayoutItem layoutItem, ListView listView) {
        // sections only has one "section" (just like this adapter)
        for (int pos=0; pos<section.size(); pos++) {
            // Linear scan using equals. If no item matches, the list does not move.
            if (layoutItem.equals(getItem(pos))) {
                ListViewHelper.smoothScrollToPosition(listView, pos);
                return;
            }
        }
    }
}
