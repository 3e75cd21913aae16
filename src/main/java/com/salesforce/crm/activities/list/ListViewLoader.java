/*
 * Background loader that runs the list view query from its provider and reloads when content at
 * the object's notification URI changes. It exposes the provider's list view definition and
 * alpha-index flag, and it never reports its results as a search.
 */
package com.salesforce.crm.activities.list;

import android.content.Context;
import android.support.v4.content.Loader;

import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.ListViewLoaderInfo;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.DataQueryLoader;

class ListViewLoader extends DataQueryLoader implements ListViewLoaderInfo {

	final private ListViewQueryProvider queryProvider;
	final private Loader<CursorHelper>.ForceLoadContentObserver observer;
	
	public ListViewLoader(Context context, ListViewQueryProvider p) {
		super(context, p);
		queryProvider = p;
		observer = new ForceLoadContentObserver();
	}

	@Override
	public ListViewDefinition getListViewDefintion() {
		return queryProvider.getListViewDefinition();
	}

	@Override
	public boolean isAlphaIndexed() {
		return queryProvider.isAlphaIndexed();
	}

	@Override
	public boolean isSearchResult() {
		return false;
	}

	@Override
	public CursorHelper loadInBackground() {
		// The observer registered here forces a reload when the URI is notified. A null cursor
		// skips both steps.
		CursorHelper c = super.loadInBackground();
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), queryProvider.getNotificationUri());
			c.registerContentObserver(observer);
		}
		return c;
	}
}
