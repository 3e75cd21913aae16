/*
 * Creates a new call-log record for a parent record whose ID arrives in the arguments under
 * ARG_LOG_A_CALL_ID. The form loader starts the new row as its base class does, fetches the
 * parent, and seeds the row from the parent and an optional PhoneEvent. It then wraps the adapter
 * result together with the parent, so that onFormLoaded can set a title naming the parent.
 * additionalSaveActions links the device call ID to the row's primary ID through LoggedCalls.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.os.Bundle;

import com.salesforce.crm.PhoneEvent;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.LoggedCalls;
import com.salesforce.crm.datastore.NoSuchRowException;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SObject;

/**
 * Fragment that creates a LogACall record for a parent SObject given in the arguments.
 *
 * @see DetailNewRelatedFragment
 */
public class DetailLogACallFragment extends DetailNewFragment {

    /**
     * The title is the log-a-call string filled with the parent's description. The icon comes from
     * the new row's object type.
     */
    private void setTitle(SObject parent) {
        setTitle(getString(R.string.log_a_call_title, parent.getDescription()), row.getSCObject().getIcon());
    }

    /**
     * Makes a LoggedCalls row.
     */
    @Override
    protected void additionalSaveActions(String newId) {
        PhoneEvent actualCall = getArguments().getParcelable(DetailNewActivity.ARG_PHONE_EVENT);
        if (actualCall != null) {
            int calllogId = actualCall.getCallId();
            // Only positive call IDs are recorded. A missing PhoneEvent, or one with call ID 0,
            // adds no LoggedCalls entry.
            if (calllogId > 0)
                LoggedCalls.loggedCall(transport.getDatabaseManager(), calllogId, row.getPrimaryId());
        }
    }

    @Override
    protected BaseFormLoader makeFormLoader(SObject row) {
        Bundle args = getArguments();  // outer args
        // Hands the whole argument bundle to the loader, so it can read the PhoneEvent, and also
        // passes the parent ID separately.
        return new LogACallFormLoader(getActivity(), transport.getDatabaseManager(), row, selectedForm, args, args.getString(DetailNewActivity.ARG_LOG_A_CALL_ID));
    }

    private static class LogACallFormLoader extends NewFormLoader {
        private SObject parent;
        private final String parentId;  // ID of the record the call is logged for

        LogACallFormLoader(Context ctx, DatabaseManager mgr, SObject row, SCForm form, Bundle externalArgs, String parentId) {
            super(ctx, mgr, row, form, externalArgs);
            this.parentId = parentId;
        }

        @Override
        protected void initializeRow() {
            super.initializeRow();
            try {
                // Runs after the base initialisation. A schema or missing-row failure while
                // fetching the parent is rethrown as an unchecked exception.
                parent = SObject.makeSObject(mgr, parentId);
                PhoneEvent actualCall = args.getParcelable(DetailNewActivity.ARG_PHONE_EVENT);
                // actualCall is null when the intent carried no phone event.
                row.initializeLogACall(parent, actualCall);
            } catch (InvalidSchemaReferenceException e) {
                throw new RuntimeException(e);
            } catch (NoSuchRowException e) {
                throw new RuntimeException(e);
           }
        }

        @Override
        public DetailAdapterFactory.AdapterResult loadInBackground() {
            // Copies the base result and attaches the parent that initializeRow stored.
            return new AdapterResultAndParent(super.loadInBackground(), parent);
        }
    }

    private static class AdapterResultAndParent extends DetailAdapterFactory.AdapterResult {
        final SObject parent;

        AdapterResultAndParent(DetailAdapterFactory.AdapterResult result, SObject parent) {
            super(result);
            this.parent = parent;
        }
    }

    @Override
    protected void onFormLoaded(DetailAdapterFactory.AdapterResult data) {
        super.onFormLoaded(data);
        // Runs after the base handling. The title is therefore still set when the base method
        // returned early because the row was already shown.
        if (data instanceof AdapterResultAndParent) {
            setTitle(((AdapterResultAndParent)data).parent);
        }
    }

}
