/*
 * Builds the list views offered for an object type. It combines built-in filters, chosen by object
 * type and by which fields exist, with the object's custom views, and sorts them all by label
 * without regard to case. Pricebooks get no "All" view and instead get an active-pricebooks
 * filter.
 */
package com.salesforce.crm.activities.list;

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

public class ListViewFactory {
	
	public static List<ListViewDefinition> getListViews(Context ctx, DatabaseManager databases, SCObject scobject) {
        // 5 is only the starting capacity; the list grows as needed.
        List<ListViewDefinition> res = Lists.newArrayListWithCapacity(5);
		
		boolean isPricebook = scobject.isObject(StandardObject.Pricebook2);

		if (!isPricebook) res.add(new DefaultFilters.All(ctx, scobject));

		SCVersion scversion = databases.getSchemaFactory().getVersion();
		boolean hasOwner = scobject.getFields().containsKey("OwnerId");
        boolean hasName = scobject.getNameField() != null;


        // The "My" view is added for any object type that has an OwnerId field.
        if (hasOwner) res.add(new DefaultFilters.My(ctx, scversion, scobject));
		// Only the first matching branch runs. A User object without IsActive gets no extra view
		// here, because the final branch also needs a pricebook.
		if (scobject.isObject(StandardObject.Opportunity)) {
			
			if (hasOwner) res.add(new DefaultFilters.MyOpenOpportunities(ctx, databases, scversion, scobject));
			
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
			// My open tasks needs both an owner field and a name field.
			if (hasOwner && hasName) res.add(new DefaultFilters.MyOpenTasks(ctx, databases, scversion, scobject));
			
			if (scobject.getFields().containsKey("CreatedById")) {
				res.add(new DefaultFilters.MyDelegated(ctx, scversion, scobject));
			}
            } else if (scobject.isObject(StandardObject.Case)) {
                if (hasOwner) res.add(new DefaultFilters.MyOpenCases(ctx, databases, scversion, scobject));
		} else if (scobject.isObject(StandardObject.User) && scobject.getFields().containsKey("IsActive")) {
			res.add(new DefaultFilters.ActiveUsers(ctx, scobject));
		} else if (isPricebook) {
			res.add(new DefaultFilters.ActivePricebooks(ctx, scobject));
		}

		// Custom views are added before the sort, so they are mixed in with the built-in filters
		// by label.
		res.addAll(scobject.getCustomViews());
		
		// Collections.sort is stable, so views whose labels differ only by case keep the order
		// they were added in.
		Collections.sort(res, new Comparator<ListViewDefinition>() {
			@Override
			public int compare(ListViewDefinition object1, ListViewDefinition object2) {
				return object1.getLabel().compareToIgnoreCase(object2.getLabel());
			}
		});
		return res;
	}
}
