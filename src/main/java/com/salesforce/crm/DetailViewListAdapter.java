/*
 * Flat list adapter used when the detail layout reduces to one section. Each position maps to an
 * SCLayoutItem drawn by the renderer DetailViewRowRenderers picks for it, and taps become intents
 * passed to the registered listener.
 */
package com.salesforce.crm;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.salesforce.crm.DetailViewAdapterFactory.RowClickedListener;
import com.salesforce.crm.DetailViewRowRenderers.ItemRenderer;
import com.salesforce.crm.datastore.SCLayout.SCLayoutItem;
import com.salesforce.crm.datastore.SObject;

import java.util.List;

class DetailViewListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener,
        DetailViewAdapterFactory.DetailViewAdatperBase {
    
 // list of all the SCLayoutItems shown for this row
    private final List<SCLayoutItem> items;
    
    private final LayoutInflater inf;
    private final SObject row;
    /**
     * Null until setRowClickedListener is called, and taps are ignored while it is null.
     */
    private RowClickedListener rowHandler;
    
    DetailViewListAdapter(LayoutInflater inf, List<SCLayoutItem> items, SObject row) {
        this.inf = inf;
        this.items = items;
        this.row = row;
    }
    
    @Override
    public void setRowClickedListener(RowClickedListener listener) {
        this.rowHandler = listener;
    }
    
    @Override
    public SObject getRow() {
        return row;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids; the list is never reordered here.
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        return DetailViewRowRenderers.geViewTypeCount();
    }
    
    /**
     * Reporting each renderer's type lets ListView hand back only views of that type as
     * convertView, so getView can reuse one without checking which layout it came from.
     */
    @Override
    public int getItemViewType(int position) {
        return DetailViewRowRenderers.getRenderer(items.get(position)).getItemViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        SCLayoutItem i = items.get(position);
        ItemRenderer r = DetailViewRowRenderers.getRenderer(i);
        if (convertView == null) {
            convertView = inf.inflate(r.getLayoutId(), null);
        }
        r.renderView(convertView, i, row);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> list, View itemClicked, int pos, long id) {
        SCLayoutItem i = items.get(pos);
        Intent intent = i.getIntentForClickAction(itemClicked.getContext(), row);
        // A tap does nothing when the item gives no intent or no listener is set.
        if (intent != null && rowHandler != null) {
            rowHandler.onRowClicked(intent);
        }
    }
}
