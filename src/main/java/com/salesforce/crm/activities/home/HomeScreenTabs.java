/*
 * Defines the cells of the home screen grid: an abstract TabItem that builds or reuses a cell view
 * and holds the UiIntent to launch, with subclasses for fixed tabs, a pending-edit tab with a
 * count badge, and tabs read from the schema. TabItem.getView runs a fixed order: initView
 * supplies a view, the background shows selection, then setTabItem fills icon and label. Each item
 * also gives a cached identifier that TabItemAdapter uses to find the same tab again after a
 * reload.
 */
package com.salesforce.crm.activities.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCTab;
import com.salesforce.ui.UiIntent;

/**
 * Used to manage the items inside HomeScreenMenuFragment
 */
class HomeScreenTabs {

    static class SCTabItem extends TabItem {

        private final SCTab tab;
        private final UiIntent action;

        SCTabItem(SCTab aTab, UiIntent aAction) {
            tab = aTab;
            action = aAction;
        }

        @Override
        protected void setTabItem(View v, ImageView icon, TextView label) {
            icon.setImageBitmap(tab.getIcon());
            label.setText(tab.getLabel());
        }

        @Override
        UiIntent getUiIntent() {
            return action;
        }

        @Override
        protected String makeIdentifier() {
            // A tab with a non-empty URL is identified by its URL, any other by its object name;
            // for example an object tab with an empty URL and object name Account gives
            // scTabAccount.
            return "scTab" + (tab.getUrl() != null && tab.getUrl().length() > 0 ? tab.getUrl() : tab.getObjectName());
        }

    }

    /**
     * Its identifier comes from FixedTabItem, so it does not change with the pending count, and a
     * highlighted pending-edit tab stays highlighted after a reload.
     */
    static class PendingEditStatusTabItem extends FixedTabItem {

        private TextView badge;
        private final int pendingCount;

        PendingEditStatusTabItem(int aPendingCount, UiIntent action) {
            super(R.string.save_status_title, R.drawable.ic_action_edit, action);
            pendingCount = aPendingCount;
        }

        @Override
        protected View initView(LayoutInflater inf, View convertView) {

            // Handle the fact this is used as a cell in a grid, and may have state associated with it.
            if (convertView == null || convertView.findViewById(R.id.badge) == null) {
                convertView = inf.inflate(R.layout.homescreen_grid_item_badge, null);
                badge = (TextView) convertView.findViewById(R.id.badge);
            } else {
                badge = (TextView) convertView.findViewById(R.id.badge);
                badge.setVisibility(View.VISIBLE);
            }

            // Show the count.
            badge.setText(Integer.toString(pendingCount));

            return convertView;
        }
    }

    // Views used inside the HomeScreenGrid

    static class FixedTabItem extends TabItem {
        private final int stringId;
        private final int iconId;
        private final UiIntent action;

        FixedTabItem(int aStringId, int aIconId, UiIntent aAction) {
            stringId = aStringId;
            iconId = aIconId;
            action = aAction;
        }

        @Override
        protected void setTabItem(View v, ImageView icon, TextView label) {
            label.setText(stringId);
            icon.setImageResource(iconId);
        }

        @Override
        UiIntent getUiIntent() {
            return action;
        }

        @Override
        protected String makeIdentifier() {
            // Uses the numeric string resource id rather than the label text, so the identifier
            // does not depend on the locale.
            return "Fixed " + stringId;
        }

    }

    static abstract class TabItem {

        private String identifier; // Cache this computation.

        /**
         * Shared by every tab type; the layout from initView must contain tab_icon and tab_label,
         * which the assertions check only when Java assertions are enabled.
         */
        View getView(LayoutInflater inf, View convertView, ViewGroup parent, boolean selected) {

            convertView = initView(inf, convertView);
            convertView.setBackgroundResource(selected ? R.drawable.objectlist_item_background_selected : R.drawable.objectlist_item_background);

            ImageView iv = (ImageView) convertView.findViewById(R.id.tab_icon);
            TextView tv = (TextView) convertView.findViewById(R.id.tab_label);

            assert iv != null : "couldn't find tab_icon in layout";
            assert tv != null : "couldn't find tab_label in layout";

            setTabItem(convertView, iv, tv);

            return convertView;
        }

        protected View initView(LayoutInflater inf, View convertView) {
            // Handle the fact this is used as a cell in a grid, and may have state associated with it.
            if (convertView == null) {
                convertView = inf.inflate(R.layout.homescreen_grid_item, null);
            } else {
                // A recycled view may be a badge cell from PendingEditStatusTabItem; hiding the
                // badge keeps a stale count off this tab.
                View badge = convertView.findViewById(R.id.badge);
                if (badge != null) {
                    badge.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        protected abstract void setTabItem(View convertView, ImageView iv, TextView tv);

        abstract UiIntent getUiIntent();

        String getTabIdentifier() {
            // Computed once per item, but only while makeIdentifier returns non-null; a null
            // result would be recomputed on every call.
            if (identifier == null) {
                identifier = makeIdentifier();
            }
            return identifier;
        }

        protected abstract String makeIdentifier();

    }
}
