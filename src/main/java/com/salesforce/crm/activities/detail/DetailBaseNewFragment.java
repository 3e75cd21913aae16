/*
 * An edit fragment for creating a record. Save starts enabled unless a subclass says otherwise.
 * Saving with an assignment rule creates the record, runs a subclass hook, opens the next screen
 * and finishes the host activity with RESULT_OK.
 */
package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.SCObject;

class DetailBaseNewFragment extends DetailEditFragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (shouldSaveBeInitiallyEnabled()) {
            enableSaveButton();
        }
        return v;
    }
    
    protected boolean shouldSaveBeInitiallyEnabled() {
        return true;
    }
    
    @Override
    protected void saveWithAssignmentRule(String id, Intent nextActivityIntent) {
        try {
            transport.getEditFacade().createSObject(row, row.getChanges(), id);
            additionalSaveActions(id);
            // Without a caller-supplied intent, the next screen is the detail view of the new row,
            // started with request code 1.
            startActivityForResult(nextActivityIntent == null ?
                    DetailViewFragment.makeIntent(getActivity(), row).getIntent() :
                    nextActivityIntent, 1);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } catch (Exception e) {
            // Any failure, including one in the hook or the launch, is rethrown unchecked, and the
            // steps after it, finishing included, do not run.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Can be overridden by subclasses to do additional actions after the record is created with an assignment rule.
     */
    protected void additionalSaveActions(String ruleId) {
    }

    protected void setTitle(SCObject newType) {
        // The title is the new_record string formatted with the type label, plus the type icon.
        setTitle(getString(R.string.new_record, newType.getLabel()), newType.getIcon());
    }

}
