/*
 * Hosts the edit form for one record as the primary pane of a pane container activity.
 * intentForItem puts the object type and row id into the intent, and those extras become the
 * arguments of the DetailEditFragment that this activity creates. Leaving by the home button or by
 * back is checked against the fragment's unsaved edits. When edits exist, a three-button dialog
 * offers to save, discard or keep editing. Results from picklist, text area and record-picker
 * sub-fragments are wrapped in one Intent shape and passed to onFragmentResult, and saving is
 * handed to the fragment, which finishes the activity itself.
 */
package com.salesforce.crm.activities.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.salesforce.crm.PaneContainerActivity;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.ui.ButtonsDialogFragment;
import com.salesforce.ui.UiIntent;

public class DetailEditActivity extends PaneContainerActivity 
    implements TitleAndListViewFragment.OnListItemClick, PicklistPickerFragment.ResultListener, TextAreaEditFragment.ResultListener {
    
    /**
     * The extras are reused as the fragment arguments; "def_object_type" is the key the fragment
     * names ARG_OBJECT_TYPE.
     */
    @SuppressWarnings("unchecked")
	public static UiIntent intentForItem(Context ctx, SCObject obj, String row) {
        Intent i = new Intent(ctx, DetailEditActivity.class);
        i.putExtra("def_object_type", obj.getName());
        i.putExtra("df_pk_id", row);

        return new UiIntent(i,
                DetailEditFragment.class,
                i.getExtras());
    }
    
    @SuppressWarnings("unchecked")
	public static UiIntent intentForItem(Context ctx, SObject item) {
        // Convenience overload that takes the type and primary id from an already loaded record.
        return intentForItem(ctx, item.getSCObject(), item.getPrimaryId());
    }
    
    /**
     * Set in makeInitialPrimaryFragment, or looked up in onCreate when that did not assign it.
     */
    protected DetailEditFragment editFragment;


    @Override
    protected Fragment makeInitialPrimaryFragment() {
        editFragment = new DetailEditFragment();
        return editFragment;
    }
    
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Still null after super.onCreate means no new fragment was made here, so the one already
        // in the primary pane is fetched; later menu and back handling dereference this field.
        if (editFragment == null) {
            editFragment = (DetailEditFragment)getSupportFragmentManager().findFragmentById(R.id.primary_fragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled;
        
        if (shouldHaveHomeMenu() && itemId == android.R.id.home) {
            // Unsaved edits show the go-home dialog, whose save and discard choices both end by
            // starting the home activity.
            if (editFragment.hasUnsavedEdits()) {
                // put up dialog, wait for click, then go home (or not)
                UnsavedEditsGoHomeDialogFragment df = new UnsavedEditsGoHomeDialogFragment();
                df.show(getSupportFragmentManager(), "dialog");
            } else {
                startHomeActivity();
            }
            handled = true;
            
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
        
    @Override
    public void onBackPressed() {
        
        if (editFragment.hasUnsavedEdits()) {
            UnsavedEditsGoBackDialogFragment df = new UnsavedEditsGoBackDialogFragment();
            df.show(getSupportFragmentManager(), "dialog");
        } else {
            // The caller receives RESULT_CANCELED when the user leaves with nothing to save.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
    
    private void doSave() {
        // A null next intent means the fragment only sets RESULT_OK and finishes after saving.
        editFragment.save(null);
    }
    
    private void doSaveAndGoHome() {
        // The home intent is started by the fragment once the save has been issued and this
        // activity is finished.
        editFragment.save(getHomeActivityIntent());
    }

    private void doDontSave() {
        setResult(RESULT_CANCELED);
        // Calls the superclass directly, bypassing this class's onBackPressed, which would show
        // the unsaved-edits dialog again.
        super.onBackPressed();
    }
    
    private void doDontSaveAndGoHome() {
        setResult(RESULT_CANCELED);
        startHomeActivity();
    }
    
    /**
     * Reaches its host through a cast of getActivity(), so it only works when shown from
     * DetailEditActivity.
     */
    public static class UnsavedEditsGoBackDialogFragment extends ButtonsDialogFragment {

        @Override
        protected void configureView(View v) {
            setupButton(v, R.id.dialog_button_1, R.string.save_do_save, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    doSave();
                }
            });
            setupButton(v,  R.id.dialog_button_2,  R.string.save_dont_save, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    dontSave();
                }
            });
            // Only dismisses, which leaves the edits in the form.
            setupButton(v,  R.id.dialog_button_3,  R.string.save_go_back_to_edit, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        
        /**
         * Hook for the save choice; the go-home subclass overrides it and dontSave.
         */
        protected void doSave() {
            ((DetailEditActivity)getActivity()).doSave();
        }
        
        protected void dontSave() {
            ((DetailEditActivity)getActivity()).doDontSave();
        }

        @Override
        protected CharSequence getTitleString() {
            return getString(R.string.save_unsaved_edits);
        }

    }
    
    /**
     * Same buttons and title as the go-back dialog, but each choice finishes by going home.
     */
    public static class UnsavedEditsGoHomeDialogFragment extends UnsavedEditsGoBackDialogFragment {
        
        @Override
        protected void doSave() {
            ((DetailEditActivity)getActivity()).doSaveAndGoHome();
        }
        
        @Override
        protected void dontSave() {
            ((DetailEditActivity)getActivity()).doDontSaveAndGoHome();
        }
    }

    @Override
    public void onDetailRecordSelected(Fragment src, String obj, String recordId) {
        // Only the chosen record id is passed back; obj is not used.
        onSubFragmentResult(src, recordId);
    }
    
    /**
     * Nothing happens when no record is picked, so the caller receives no result.
     */
    @Override public void onNoRecordSelected(Fragment src) {}
    
    @Override
    public void onPicklistPickerResult(Fragment src, String selectedValue) {
        onSubFragmentResult(src, selectedValue);
    }
    
    @Override
    public void onTextAreaEditResult(Fragment src, String newValue) {
        onSubFragmentResult(src, newValue);
    }
    
    private void onSubFragmentResult(Fragment src, String newValue) {
        // All three sub-fragment results share this shape, with the value under "selected_value".
        Intent result = new Intent();
        result.putExtra("selected_value", newValue);
        onFragmentResult(src, result);
    }
    
    @Override
    public void onTextAreaEditCanceled(Fragment src) {
        // A cancelled text-area edit removes the sub-fragment without sending a result.
        removeFragment(src);
    }

}
