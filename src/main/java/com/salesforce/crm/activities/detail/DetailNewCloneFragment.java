/*
 * Opens the new-record form pre-filled from an existing record. It loads the clone source ID and
 * then replaces the loaded row with a new SObject built from it.
 */
package com.salesforce.crm.activities.detail;

import android.os.Bundle;

import com.salesforce.crm.datastore.SObject;

public class DetailNewCloneFragment extends DetailBaseNewFragment {

    @Override
    protected String getRecordIdToLoad(Bundle arguments) {
        return arguments.getString(DetailNewActivity.ARG_CLONE_SRC_ID);
    }

    @Override
    protected void initFormLoader(SObject row) {
        row = SObject.makeNewSObject(row);
        setTitle(row.getSCObject());
        super.initFormLoader(row);
    }
}
