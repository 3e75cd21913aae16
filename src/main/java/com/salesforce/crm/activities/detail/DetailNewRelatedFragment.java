/*
 * Creates a new child record of a parent record. The title reads as a new related record, and the
 * form loader, after the usual defaults, looks up the related list given by "dnrf_rel_id" and
 * points that list's reference field on the new row at "dnrf_parent_id".
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.os.Bundle;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SCRelated;
import com.salesforce.crm.datastore.SObject;

/**
 * A Fragment for creating and editing a new SObject in the context of a parent record.
 *
 */
public class DetailNewRelatedFragment extends DetailNewFragment {

    @Override
    protected void setTitle(SCObject newType) {
        setTitle(getString(R.string.new_related_record, newType.getLabel()), newType.getIcon());
    }
    
    @Override
    protected DetailFragment.BaseFormLoader makeFormLoader(SObject row) {
        // Both values come from the fragment arguments when the loader is created, so they must be
        // set before a form is selected.
        Bundle args = getArguments();
        return new NewRelatedFormLoader(getActivity(), transport.getDatabaseManager(), row,
                selectedForm, args, args.getString("dnrf_parent_id"), args
                        .getInt("dnrf_rel_id"));
    }
    
    private static class NewRelatedFormLoader extends NewFormLoader {

        private final String parentId;
        private final int relatedListId;
        
        NewRelatedFormLoader(Context ctx, DatabaseManager mgr, SObject row, SCForm form, Bundle args, String parentId, int relatedListId) {
            super(ctx, mgr, row, form, args);
            this.parentId = parentId;
            this.relatedListId = relatedListId;
        }

        @Override
        protected void initializeRow() {
            // The parent link is applied after the defaults, so it wins over any default for the
            // reference field.
            super.initializeRow();
            // The schema gives the related list's reference field, which is the field on the child
            // that holds the parent's ID.
            SCRelated rel = mgr.getSchemaFactory().getSCRelated(relatedListId);
            SCField referenceField = rel.getReferenceField();
            row.initializeForParent(referenceField, parentId);
        }
    }
}
