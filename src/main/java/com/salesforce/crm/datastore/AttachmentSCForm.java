package com.salesforce.crm.datastore;

import com.salesforce.crm.db.CursorHelper;

/**
 * SCForm customization for the Attachment type that hides some read-only fields on the Edit View
 * that are irrelevant to the user.
 */
class AttachmentSCForm extends SCFormImpl {
    AttachmentSCForm(DatabaseManager dbsToUse, CursorHelper c, SCObject type) {
        super(dbsToUse, c, type);
    }
    
    /* (non-Javadoc)
     * @see com.salesforce.crm.datastore.SCFormImpl#getEdit()
     */
    @Override
    public SCLayout getEdit() {
        // The edit layout is built on first request and reused after that.
        if(edit == null) {
            edit = new AttachmentEditLayout(databases, this, editId, scobject);
        }
        return edit;
    }

    /**
     * Custom SCLayout implementation for the AttachmentEdit Layout to filter out BodyLength and LastModifiedDate.
     */
    private static class AttachmentEditLayout extends SCLayout {
        AttachmentEditLayout(DatabaseManager databaseManager, SCForm form, int layoutId, SCObject scobject) {
            super(databaseManager, form, layoutId, scobject);
        }
        
        @Override
        protected SCLayoutItem createItem(DatabaseManager databases, CursorHelper c, SCObject parent) {
            SCLayoutItem i = super.createItem(databases, c, parent);
            
            // Hide BodyLength and LastModifiedDate
            if( i.getType() == ItemType.Field && (i.getLayoutField().getName().equals( "BodyLength") ||
                    i.getLayoutField().getName().equals( "LastModifiedDate"))) {
                // Only Field items with these two names are replaced by null; every other item is
                // returned unchanged.
                i = null;
            }
                
            
            return i;
        }
    }
}
