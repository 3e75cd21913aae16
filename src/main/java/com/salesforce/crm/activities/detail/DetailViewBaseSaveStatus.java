/*
 * Drives the status panel shown for a record whose save is pending or has failed, and handles its
 * two buttons. Subclasses implement inflateIfNeeded to create view, buttonBar, edit and revert;
 * every method that touches those calls it first, except hideStatus. A click on edit opens the
 * editor for recordId, and a click on revert starts a background revert. transport and recordId
 * must be set before any click is handled.
 */
package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.DataEditingFacade;
import com.salesforce.crm.datastore.EditStatus;
import com.salesforce.crm.datastore.InvalidSchemaReferenceException;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.ui.UiIntent;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DetailViewBaseSaveStatus implements View.OnClickListener {
    
    protected static final Logger logger = AXMLog.getLogger(DetailViewBaseSaveStatus.class);

    protected final FragmentActivity context;

    protected View buttonBar;
    protected View view;
    protected Button edit;
    protected Button revert;
    /**
     * Record whose status is shown; its prefix also picks the object type when editing.
     */
    protected String recordId;
    
    protected ITransportService transport;
    
    public DetailViewBaseSaveStatus(FragmentActivity context) {
        this.context = context;
    }
    
    protected void hideStatus() {
        // Hiding does not inflate, so it does nothing before the panel exists.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
    
    protected void showPending() {
        inflateIfNeeded();
        // While a save is pending, neither button is offered.
        buttonBar.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }
    
    protected void showEditFailed(EditStatus.EditType editType) {
        inflateIfNeeded();
        // INVISIBLE keeps the edit button's space in the bar; the revert label changes to "don't
        // save" when editing is offered, and to "ok" when it is not.
        edit.setVisibility(editType.hasEditButton() ? View.VISIBLE : View.INVISIBLE);
        revert.setText(editType.hasEditButton() ? R.string.save_dont_save : R.string.save_ok);
        buttonBar.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_edit) {
            editItem();
        } else if (v.getId() == R.id.button_give_up) {
            revertItem();
        }
    }
    
    private void editItem() {
        try {
            // The object type is found from the prefix of the record ID.
            SCObject type = transport.getDatabaseManager().getSchemaFactory()
                    .getSCObjectWithPrefixOrThrow(recordId);
            UiIntent edit = DetailEditActivity.intentForItem(context, type, recordId);
            context.startActivityForResult(edit.getIntent(), Activity.RESULT_FIRST_USER);
            onEditStarted();
        } catch (InvalidSchemaReferenceException e) {
            logger.log(Level.INFO, "object type no longer mobilized", e);
            Toast.makeText(context, R.string.object_type_no_valid, Toast.LENGTH_LONG).show();
            // The type can no longer be edited, so the stored edit status for the record is
            // removed.
            transport.getDatabaseManager().getEditStatusManager().deleteEditStatus(recordId);
        }
    }
    
    /**
     * Hook for subclasses, called after the editor activity has been started.
     */
    protected void onEditStarted() {
    }
    
    private void revertItem() {
        // The revert runs on a background thread through the edit facade.
        RevertTask task = new RevertTask(transport.getEditFacade());
        task.execute(recordId);
    }

    /**
     * Each getter inflates first, so the views it reads are never null.
     */
    public int getButtonBarVisibility() {
        inflateIfNeeded();
        return buttonBar.getVisibility();
    }

    public int getEditButtonVisibility() {
        inflateIfNeeded();
        return edit.getVisibility();
    }

    public boolean isEditButtonClickable() {
        inflateIfNeeded();
        return edit.isClickable();
    }

    public int getRevertButtonVisibility() {
        inflateIfNeeded();
        return revert.getVisibility();
    }

    public boolean isRevertButtonClickable() {
        inflateIfNeeded();
        return revert.isClickable();
    }
    
    protected abstract void inflateIfNeeded();
    
    /**
     * Reverts each record ID passed to execute in turn, then sends an update-complete event.
     */
    public static class RevertTask extends AsyncTask<String, Void, Void> {
        private final DataEditingFacade def;
        
        public RevertTask(DataEditingFacade editingFacade) {
            def = editingFacade;
        }

        @Override
        protected Void doInBackground(String... params) {
            for (String recordId : params) {
                try {
                    def.revertEdit(recordId);
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception while trying to revert " + recordId, ex);
                    // Rethrowing stops the loop, so later IDs are not reverted and the event is
                    // not sent.
                    throw new RuntimeException(ex);
                }
            }
            
            // We are done with a revert, so send out a notification
            // that an update is complete
            ActivityEventsObservable.get().notifyEvent(
                ActivityEventsObservable.EventType.UpdateComplete, "DetailViewBaseSaveStatus.RevertTask.doInBackground()");
            
            return null;
        }
        
    }
}
