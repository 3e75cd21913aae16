/*
 * Backs the home screen grid with a list of TabItems and tracks one highlighted position, -1
 * meaning none. The list passed to the constructor is kept and refilled in place by setTabs, which
 * moves the highlight to the tab with the same identifier in the new list.
 */
package com.salesforce.crm.activities.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.salesforce.crm.activities.home.HomeScreenTabs.TabItem;

import java.util.List;

/**
 * Adapts TabItems for the home screen grid.
 */
class TabItemAdapter extends BaseAdapter {

    private int selectedPosition = -1; // For highlighting selected state
    private final List<TabItem> tabs;
    private final LayoutInflater inf;

    TabItemAdapter(Context ctx, List<TabItem> items) {
        inf = LayoutInflater.from(ctx);
        tabs = items;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int newPos) {
        // Redraws only when the position actually changes.
        if (newPos != this.selectedPosition) {
            selectedPosition = newPos;
            notifyDataSetChanged();
        }
    }

    void setTabs(List<TabItem> newTabs) {
        // Bring any current selection forward as we change out tabs.
        String selectedTab = null;
        if (selectedPosition >= 0) {
            selectedTab = tabs.get(selectedPosition).getTabIdentifier();
         }

        tabs.clear();
        tabs.addAll(newTabs);
        if (selectedTab != null) {
            int idx = 0;
            // If the old tab is missing from the new list the highlight is cleared. For example,
            // Recent highlighted at position 2 behind the pending-edit tab moves to position 1
            // once that tab drops out.
            selectedPosition = -1;
            for (TabItem t : tabs) {
                if (selectedTab.equals(t.getTabIdentifier())) {
                    selectedPosition = idx;
                    break;
                }
                idx++;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public TabItem getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TabItem item = tabs.get(position);
        return item.getView(inf, convertView, parent, selectedPosition == position);
    }
}
