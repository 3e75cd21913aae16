/*
 * Lead object that, each time its detail view is shown, clears the IsUnreadByOwner flag when the
 * current user owns the lead and the lead is mobilized, saving the change through the data editing
 * facade.
 */
package com.salesforce.crm.datastore;

import java.util.List;

public class LeadSObject extends SObject {
    public LeadSObject(DatabaseManager databases, String pkId, SCObject objectDescription, List<SCField> fieldDescriptions, TypedDataProvider tdb, boolean synced) throws NoSuchRowException {
        super(databases, pkId, objectDescription, fieldDescriptions, tdb, synced);
    }

    @Override
    public void detailViewWasShown() {
        super.detailViewWasShown();
        // A null flag is treated as already read, so nothing is written.
        Boolean unreadByOwner = (Boolean)valueForField("IsUnreadByOwner");

        // update the unreadByOwner flag if necessary
        if (unreadByOwner != null && unreadByOwner) {
            String ownerId = (String)valueForField("OwnerId");
            String me = databases.getSchemaFactory().getVersion().getUserId();
            if (me.equals(ownerId)) {
                if (SObject.isMobilized(databases, getPrimaryId())) {
                    EditFieldSet changes = new EditFieldSet();
                    changes.put("IsUnreadByOwner", Boolean.FALSE);

                    try {
                        databases.getDataEditingFacade().updateSObject(this, changes, EditStatus.EditType.Edit, null);
                    } catch (Exception ex) {
                        // Failures from the update are rethrown unchecked, since
                        // detailViewWasShown declares no checked exceptions.
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

}
