/*
 * Query provider for a related list that hands ListViewQueryProvider a RelatedListViewDefinition
 * wrapped around the chosen list view, so its where clause, columns and sort order come from that
 * wrapper.
 */
package com.salesforce.crm;

import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCObject;

class RelatedListViewQueryProvider extends ListViewQueryProvider {
    RelatedListViewQueryProvider(Database db,
                                 SCFactory factory,
                                 SCObject obj,
                                 ListViewDefinition listview,
                                 String pkId,
                                 int relatedListId) {
        super(db, obj, new RelatedListViewDefinition(factory, listview, pkId, relatedListId), null);
    }
}
