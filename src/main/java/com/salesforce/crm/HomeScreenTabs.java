package com.salesforce.crm;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.salesforce.crm.datastore.SCTab;

/**
 * Model for tabs that show in the home screen menu.
 *
 * Every tab needs a title, icon, and a way to launch. Tabs come from two different origins: Salesforce, and internal
 * tabs. The common fields are expressed in {@link HomeScreenTabs.TabItem}, and there are concrete subclasses for each type of tab.
 */
class HomeScreenTabs {
	/**
	 * Base for grid cells. Subclasses supply the launch intent and fill in the icon and label.
	 */
	static abstract class TabItem {
		/**
		 * Reuses convertView when given. Any recycled view must come from homescreen_grid_item,
		 * since both lookups below expect its ids.
		 */
		View getView(LayoutInflater inf, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated with no parent, so the root's layout params are not applied until the
				// grid adds the view.
				convertView = inf.inflate(R.layout.homescreen_grid_item, null);
			}

			ImageView iv = (ImageView)convertView.findViewById(R.id.tab_icon);
			TextView tv = (TextView)convertView.findViewById(R.id.tab_label);

			assert iv != null : "couldn't find tab_icon in layout";
			assert tv != null : "couldn't find tab_label in layout";

			setTabItem(convertView, iv, tv);
			return convertView;
		}

		abstract Intent getIntent();

		/** Fills the icon and label of the given item view. */
		protected abstract void setTabItem(View v, ImageView icon, TextView label);
	}

	/**
	 * Tab from the schema. Its icon bitmap and label are read from the SCTab each time the view is
	 * bound.
	 */
	static class SCTabItem extends HomeScreenTabs.TabItem {
		private final SCTab tab;
		private final Intent action;

		SCTabItem(SCTab t, Intent a) {
			tab = t;
			action = a;
		}

		@Override
		protected void setTabItem(View v, ImageView icon, TextView label) {
			icon.setImageBitmap(tab.getIcon());
			label.setText(tab.getLabel());
		}

		@Override
		Intent getIntent() {
			return action;
		}
	}

	/**
	 * Built-in tab whose label and icon are resource ids.
	 */
	static class FixedTabItem extends HomeScreenTabs.TabItem {
		private final int stringId;
		private final int iconId;
		private final Intent action;

		FixedTabItem(int stringId, int iconId, Intent action) {
			this.stringId = stringId;
			this.iconId = iconId;
			this.action = action;
		}

		@Override
		protected void setTabItem(View v, ImageView icon, TextView label) {
			label.setText(stringId);
			icon.setImageResource(iconId);
		}

		@Override
		Intent getIntent() {
			return action;
		}
	}
}
