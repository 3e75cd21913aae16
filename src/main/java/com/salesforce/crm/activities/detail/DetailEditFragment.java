/*
 * Edit form for one record, built on the detail view plus a save/cancel header inserted into the
 * inflated layout. After the form loads, the fragment registers as the record's edit listener.
 * Field changes then enable the save button and may change which layout items show. Saving
 * validates against the current layout sections and stops at the first error with a toast and a
 * scroll. When the object type can have assignment rules and the local database holds one, a
 * dialog asks whether to apply it; otherwise the record is created or updated straight away
 * through the edit facade, and the activity finishes with RESULT_OK. EditFormLoader builds the
 * edit adapter and lets the record adjust the sections to its loaded values.
 */
package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.EditStatus;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.ui.RetainedButtonsDialogFragment;

import java.util.List;

public class DetailEditFragment extends DetailFragment 
    implements SObject.SObjectEditListener, View.OnClickListener {
    
    /**
     * Must match the extra key set by DetailEditActivity.intentForItem.
     */
    protected static final String ARG_OBJECT_TYPE = "def_object_type";
    
    /**
     * Enabled only while the record reports itself dirty.
     */
    private Button hdrSaveButton;
    
    public DetailEditFragment() {}

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        // The instance survives activity recreation with its record and edits, so onCreateView
        // must re-attach them to the new views.
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // insert the edit header after the list is inflated
        
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewStub hdr = (ViewStub)view.findViewById(R.id.detail_edit_header_stub);
        
        // The header is inflated each time the view is created, so the button fields always point
        // at the current layout.
        View vHeader = hdr.inflate();
        
        hdrSaveButton = (Button)vHeader.findViewById(R.id.save_button);
        hdrSaveButton.setOnClickListener(this);
        
        Button cancel = (Button)vHeader.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(this);

        // A retained fragment already holds its record, so the form and save state are restored at
        // once.
        if (row != null) {
            rebindToUi();
        }
        
        return view;

    }

    protected void enableSaveButton() {
        hdrSaveButton.setEnabled(true);
    }

    @Override
    protected boolean shouldReloadOnDataChange() {
        // Keeps the in-memory edits on row from being replaced by a reload when data changes.
        return false;
    }

    @Override
    public UiServices getUiServices() {
        return this;
    }
    
    protected void rebindToUi() {
        bindAndShowListView();
        // The save button mirrors the dirty flag; a record with no changes cannot be saved.
        hdrSaveButton.setEnabled(row.isDirty());
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_button) {
            save(null);
        } else if (v.getId() == R.id.cancel_button) {
            // Cancel routes through the activity's back handling so the unsaved-edits dialog still
            // applies.
            getActivity().onBackPressed();
        }
    }
    
    @Override
    public void fieldChangeValue(SObject row, SCField f, Object oldValue, Object newValue) {
        // Only turns the button on: once enabled it stays enabled even if a later change leaves
        // the record clean. The null check covers changes that arrive before the view exists.
        if (hdrSaveButton != null && !hdrSaveButton.isEnabled()) {
            hdrSaveButton.setEnabled(row.isDirty());
        }
        
        // The record decides whether the change affects the layout sections, and the list is
        // redrawn only when it reports true.
        if (row.updateEditLayoutFromFieldChange(f, oldValue, newValue, adapter.getLayoutSections())) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onFormLoaded(DetailAdapterFactory.AdapterResult result) {
        super.onFormLoaded(result);
        
        // The listener is set after the form loads, so field changes before then do not reach
        // fieldChangeValue.
        row.setSObjectEditListener(this);
        
        ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete, "DetailEditFragment.onFormLoaded()");      
    }
    
    @Override
    protected DetailFragment.BaseFormLoader makeFormLoader(SObject row) {
        return new EditFormLoader(getActivity(), transport.getDatabaseManager(), row);
    }
    
    /**
     * False until a record is loaded; the activity uses this to decide whether to show its dialog.
     */
    boolean hasUnsavedEdits() {
        return row != null && row.isDirty();
    }
    
    void save(Intent nextActivity) {
        List<SObject.ValidationError> errors = row.isValidForLayout(adapter.getLayoutSections());
        // Null or empty means valid. Otherwise every message is shown, and only the first error's
        // item is scrolled into view.
        if (errors != null && errors.size() > 0) {
            showValidationErrors(errors);
            // also bring item into view
            showLayoutItem(errors.get(0).getLayoutItem());
        } else {
            
            // if this is a candidate for assignment rules, ask first
            if (row.getSCObject().canHaveAssignmentRules()) {
                // The prompt still saves without a rule when the local database holds none for
                // this type.
                promptToUseAssignmentRules(nextActivity);
            } else {
                saveWithAssignmentRule(null, nextActivity);
            }
        }
    }
    
    /**
     * A local new record is created; any other is updated as an Edit. A null assignmentRuleId
     * saves without a rule, and any failure is rethrown unchecked.
     */
    protected void saveWithAssignmentRule(String assignmentRuleId, Intent nextActivity) {

        try {
            if (row.isLocalNewRecord()) {
                transport.getEditFacade().createSObject(row, row.getChanges(), assignmentRuleId);
            } else {
                transport.getEditFacade().updateSObject(row, row.getChanges(), EditStatus.EditType.Edit, assignmentRuleId);
            
            }

            // go back to whatever screen this was called from
            getActivity().setResult(Activity.RESULT_OK);
            // The activity finishes before nextActivity starts, so back from that activity does
            // not return to this form.
            getActivity().finish();
            
            // if desired, start another activity (like Home)
            if (nextActivity != null) {
                startActivity(nextActivity);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private void showValidationErrors(List<SObject.ValidationError> errors) {
        // A heading string followed by one validation message per line.
        String msg = getString(R.string.validation_errors) + "\n" +
                Joiner.on("\n").join(Collections2.transform(errors, new Function<SObject.ValidationError, String>() {

            @Override
            public String apply(SObject.ValidationError input) {
                return input.getMessage();
            }} 
        ));
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }
    
    private void promptToUseAssignmentRules(Intent nextActivity) {

        // only show the dialog if an assignment rule exists for this object type
        String ruleId = null;
        // Only the first matching rule's Id is used when more than one exists for the type.
        CursorHelper cursor = transport.getDatabaseManager().getDataDb().query(
                "select Id from SFAssignmentRule where SObjectType=?",
                row.getSCObject().getName());
        try {
            if (cursor.moveToFirst()) {
                ruleId = cursor.getString("Id"); 
            }
        } finally {
            // Closed in finally so the cursor is released even if reading it throws.
            cursor.close();
        }
        
        if (ruleId != null) {
            AssignmentRuleDialogFragment dialog = new AssignmentRuleDialogFragment(ruleId, nextActivity);
            // The dialog calls back into this fragment through its target, which the retained
            // instance keeps valid.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "dialog");
        } else {
            saveWithAssignmentRule(null, nextActivity);
        }
    }
    
	/**
	 * Use rule saves with ruleId, don't use saves without it, and cancel only dismisses, leaving
	 * edits unsaved. The saves go to the edit fragment that is this dialog's target.
	 */
	public static class AssignmentRuleDialogFragment extends RetainedButtonsDialogFragment {
        
        /**
         * Held only in fields, not in arguments, so a restored dialog built by the no-argument
         * constructor has them null.
         */
        private final String ruleId;
        private final Intent nextActivity;
        
        AssignmentRuleDialogFragment(String ruleId, Intent nextActivity) {
            super();
            this.ruleId = ruleId;
            this.nextActivity = nextActivity;
        }

        /**
         * Used when the dialog is restored after its process was killed. The edits it would save
         * are gone then, so it closes.
         */
        public AssignmentRuleDialogFragment() {
            this(null, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A null ruleId marks that restored case; turning off showsDialog first keeps an empty
            // dialog from appearing before the dismiss.
            if (ruleId == null) {
                setShowsDialog(false);
                dismiss();
            }
        }
    
        @Override
        protected void configureView(View v) {
            setupButton(v, R.id.dialog_button_1, R.string.use_assignment_rule, new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    // Dismissed before saving because the save finishes the host activity.
                    dismiss();
                    ((DetailEditFragment) getTargetFragment()).saveWithAssignmentRule(ruleId, nextActivity);
                }
            });
            
            setupButton(v,  R.id.dialog_button_2,  R.string.dont_use_assignment_rule, new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    dismiss();
                    ((DetailEditFragment) getTargetFragment()).saveWithAssignmentRule(null, nextActivity);
                }
            });
            
            setupButton(v,  R.id.dialog_button_3,  R.string.save_cancel, new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        
        @Override
        protected CharSequence getTitleString() {
            return getString(R.string.save_use_assignment_rule);
        }
    }
    
    /**
     * Loader used for the edit form instead of the read-only detail loader.
     */
    protected static class EditFormLoader extends DetailFragment.BaseFormLoader {

        EditFormLoader(Context ctx, DatabaseManager mgr, SObject row) {
            super(ctx, mgr, row);
        }
        
        @Override
        protected DetailAdapterFactory.AdapterResult makeAdapter(LayoutInflater inf, SCForm form) {
             // Loads the record's edit support data, then builds the edit adapter from the form,
             // and finally lets the record adjust the new layout sections to its loaded values
             // before they are shown.
             row.loadSupportDataForEdit();
               DetailAdapterFactory.AdapterResult result = DetailAdapterFactory.getEditAdapter(inf, getContext(), 
                mgr.getSchemaFactory(), form, row);
               
                row.updateEditLayoutFromRecordLoad(result.getAdapterBase().getLayoutSections());
                
                return result;
        }
        
    }
}
