/*
 * Builds a list query provider over the data database whose list view is narrowed to one parent's
 * related list. It picks the definition class from the parent id and the object type.
 */
package com.salesforce.crm.activities.list;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SCRelated;

class RelatedListViewQueryProvider extends ListViewQueryProvider {
    RelatedListViewQueryProvider(DatabaseManager mgr, SCObject obj, ListViewDefinition listview,
                                        String pkId, int relatedListId) {
        super(mgr.getDataDb(), obj, makeRelatedListViewDef(mgr, obj, listview, pkId, relatedListId));
    }

    SCRelated getRelated() {
        return ((RelatedListViewDefinition) getListViewDefinition()).getRelated();
    }

    private static RelatedListViewDefinition makeRelatedListViewDef(DatabaseManager mgr, SCObject listType, ListViewDefinition listview, String pkId, int relatedListId) {
        // Parent ids starting with "001" (marked as account): activity objects get the activities
        // definition and other objects the person-account one. Any other parent gets the plain
        // definition.
        return pkId.startsWith("001") ?	// account?
                listType.isActivity() ? new AccountActivitiesRelatedListViewDefinition(mgr, listType, listview, pkId, relatedListId) //  activity related list?
                        : new PersonAccountRelatedListViewDefinition(mgr, listview, pkId, relatedListId) //  standard lists
                : new RelatedListViewDefinition(mgr, listview, pkId, relatedListId);        // not an account

    }
}
