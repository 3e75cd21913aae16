/*
 * Narrows a related list when the parent is a person account. If the parent row is a person
 * account and the related list's reference field can point at Contact, the foreign-key filter
 * matches the parent's complementary person record id instead of the account id. Otherwise the
 * filter passed in is kept unchanged.
 */
package com.salesforce.crm.activities.list;

import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SCObject;

public class PersonAccountRelatedListViewDefinition extends RelatedListViewDefinition {
    public PersonAccountRelatedListViewDefinition(DatabaseManager mgr, ListViewDefinition baseListView, String pkId, int relatedListId) {
        super(mgr, baseListView, pkId, relatedListId);
    }

    @Override
    protected String buildWhereClause(String primaryTableAlias, String baseFilter, String relatedFilter) {
        // The superclass still ANDs the base filter on; only the related-list part is swapped
        // here.
        return super.buildWhereClause(primaryTableAlias, baseFilter,
                relatedFilterNeedsContactId() ?
                        makeFkFilter(primaryTableAlias, getRelated().getReferenceField(), getParentRow().getComplimentPersonRecordId())
                        : relatedFilter
        );
    }

    private boolean relatedFilterNeedsContactId() {
        boolean needsContactId = false;
        if (getParentRow().isPersonAccount()) {
            SCObject contact = mgr.getSchemaFactory().getSCObjectNamed("Contact");
            if (contact != null) {
                needsContactId = getRelated().getReferenceField().getReferences().contains(contact);
            }
        }
        return needsContactId;
    }

}
