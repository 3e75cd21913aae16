/*
 * Builds the list views offered for one object. It starts with an All view, adds default filters
 * depending on which fields exist (OwnerId, CloseDate, CreatedById) and whether the object is an
 * Opportunity, Event, Task or Case, then appends the object's custom views. The result is sorted
 * by label, ignoring case.
 */
package com.salesforce.crm;

import android.content.Context;

import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.DefaultFilters;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SCVersion;
import com.salesforce.crm.datastore.StandardObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Helper class to enable re-use of base queries */
public class ListViewFactory {
	public static List<ListViewDefinition> getListViews(Context ctx, DatabaseManager databases, SCObject scobject) {
		List<ListViewDefinition> res = Lists.newArrayListWithCapacity(5);

		// All SObjects support an "all" list-view.
		res.add(new DefaultFilters.All(ctx, scobject));

		// The schema version is passed only to the filters that take it.
		SCVersion scversion = databases.getSchemaFactory().getVersion();

		// Some objects don't have owners. Most do.
		boolean hasOwner = scobject.getFields().containsKey("OwnerId");

		if (hasOwner) {
			res.add(new DefaultFilters.My(ctx, scversion, scobject));
		}

		// Only one object-type branch can match. Any other object gets just All, My and its custom
		// views.
		if (scobject.isObject(StandardObject.Opportunity)) {
			if (hasOwner) {
				res.add(new DefaultFilters.MyOpenOpportunities(ctx, databases, scversion, scobject));
			}

			// For opportunities, the two closing-date views depend on CloseDate, not on ownership.
			boolean hasCloseDate = scobject.getFields().containsKey("CloseDate");
			if (hasCloseDate) {
				res.add(new DefaultFilters.ClosingThisMonth(ctx, scobject));
				res.add(new DefaultFilters.ClosingNextMonth(ctx, scobject));
			}
		} else if (scobject.isObject(StandardObject.Event)) {
			if (scobject.getFields().containsKey("CreatedById")) {
				res.add(new DefaultFilters.MyDelegated(ctx, scversion, scobject));
			}
		} else if (scobject.isObject(StandardObject.Task)) {
			if (hasOwner) {
				res.add(new DefaultFilters.MyOpenTasks(ctx, databases, scversion, scobject));
			}

			if (scobject.getFields().containsKey("CreatedById")) {
				res.add(new DefaultFilters.MyDelegated(ctx, scversion, scobject));
			}
		} else if (scobject.isObject(StandardObject.Case)) {
			if (hasOwner) {
				res.add(new DefaultFilters.MyOpenCases(ctx, databases, scversion, scobject));
			}
		}

		// TODO What other filters are general-purpose enough to include here?

		res.addAll(scobject.getCustomViews());

		// Defaults and custom views are mixed together by label. Collections.sort is stable, so
		// labels that differ only in case keep the order in which they were added.
		Collections.sort(res, new Comparator<ListViewDefinition>() {
			public int compare(ListViewDefinition object1, ListViewDefinition object2) {
				return object1.getLabel().compareToIgnoreCase(object2.getLabel());
			}
		});

		return res;
	}
}
