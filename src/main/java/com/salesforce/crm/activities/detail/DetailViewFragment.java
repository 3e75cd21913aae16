/*
 * Shows one loaded record's fields in an expandable list and drives the actions on it: edit,
 * delete, clone, change owner, log a call, signature capture, bookmarks and a hand-off to an
 * external chatter viewer. Menu items are shown or hidden according to what the record allows. The
 * base fragment loads the row and form and calls back into onRowLoaded and onFormLoaded, which
 * refresh the save-status banner and may expand and select a related list. While resumed, a local
 * broadcast receiver watches save and update events for this record, and each resume looks for
 * phone calls made since the last pause and offers to log them. A retained fragment without a view
 * keeps the UiServices reference across activity re-creation. The static dialog fragments find the
 * visible DetailViewFragment again to run the confirmed action.
 */
package com.salesforce.crm.activities.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.salesforce.crm.PhoneEvent;
import com.salesforce.crm.PhoneStateReceiver;
import com.salesforce.crm.R;
import com.salesforce.crm.datastore.Bookmarks;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.EditStatus;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCForm;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.Filters;
import com.salesforce.ui.ButtonsDialogFragment;
import com.salesforce.ui.UiIntent;

import java.util.List;

/**
 * UI for looking at the fields of an SObject/row.
 */

public class DetailViewFragment extends DetailFragment {

    /**
     * Holds the current UiServices in a fragment that outlives activity re-creation, so holders of
     * this provider always reach whichever DetailViewFragment last resumed; onResume re-points it
     * each time.
     */
    public static class UiServicesProviderFragment extends Fragment implements UiServicesProvider {
        private UiServices currentUi;

        @Override
        public void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            // Keeps this instance, and so currentUi, when the activity is recreated; the stored
            // value is replaced on the next onResume.
            setRetainInstance(true);
        }
        void setUiServices(UiServices ui) {
            currentUi = ui;
        }

        @Override
        public UiServices getUiServices() {
            return currentUi;
        }
    }

    /**
     * Argument key; when present, onFormLoaded expands the last group and checks the related list
     * with this id.
     */
    private static final String ARG_SELECT_RELATED_LIST_ID = "dvf_related_list_id";

    /**
     * Banner for pending or failed saves; built in onCreateView because it needs the inflated view
     * that holds the stub, so updateSaveStatus relies on onCreateView having run.
     */
    private DetailViewSaveStatus saveStatus;
    private BroadcastReceiver saveCompleteListener;

    /**
     * Any RESULT_OK under this code just reloads the row; it is shared by edit, clone, log a call,
     * chatter, signature capture and row-specific menu items.
     */
    private static final int EDIT_REQUEST_CODE = 1;
    
    /**
     * A RESULT_OK under this code carries the picked owner id, which onActivityResult writes and
     * saves.
     */
    private static final int CHANGE_OWNER_REQUEST_CODE = 2;
    
    /**
     * Set in onResume; getUiServices reads through it, so it is null until the first onResume.
     */
    private UiServicesProviderFragment uiProvFragment;

    
    /**
     * Time in milliseconds of the last onPause; 0 means there is no pending check for phone calls.
     */
    private long whenPaused;

    public DetailViewFragment() {
    }

    public static UiIntent makeIntent(Context ctx, SObject row) {
        // Delegates with the row's primary id, so both overloads build the same intent.
        return makeIntent(ctx, row.getPrimaryId());
    }

    public static UiIntent makeIntent(Context ctx, String pkId) {
        final Intent intent = new Intent(ctx, DetailViewActivity.class);
        intent.putExtra("df_pk_id", pkId);

        // Pairs the activity intent with this fragment class and the same extras, which carry the
        // "df_pk_id" key.
        return new UiIntent(intent, DetailViewFragment.class, intent.getExtras());
    }

    public void setArgumentsToSelectedRelatedList(int relatedListId) {
        // Writes into the existing arguments bundle, so setArguments must have been called first;
        // getArguments is null otherwise.
        final Bundle args = getArguments();
        args.putInt(ARG_SELECT_RELATED_LIST_ID, relatedListId);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);

        // Created once here; it is registered in onResume and unregistered in onPause, so
        // broadcasts are only seen while resumed.
        saveCompleteListener = new SaveCompleteListener();
        
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // The banner looks up its ViewStub inside the view returned by the base class.
        saveStatus = new DetailViewSaveStatus(getActivity(), v);
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(saveCompleteListener, Filters.filterWithActions("crm.SAVE_COMPLETE", "crm.RECORD_UPDATED"));

        

        
        // whenPaused > 0 means a pause happened since the last check; canLogACall also requires a
        // loaded record that is neither new nor holding unsynced edits.
        if (whenPaused > 0 && transport != null && canLogACall()) {
            final SCFactory factory = transport.getDatabaseManager().getSchemaFactory();
            final SCFactory.LogACall callPref = factory.getLogACallPreference();
            /* If the preference is to never log a call then don't even bother checking which calls were made. */
            if (callPref != SCFactory.LogACall.NEVER) {
                // Example: paused at T, then a call at T+30s and this resume; the call is returned
                // and checked against the row.
                final List<PhoneEvent> calls = PhoneStateReceiver.getEvents().getEventsSince(whenPaused);
                if (calls.size() > 0) {
                    checkCalls(callPref, calls);
                }
                // Cleared only after a check with a non-NEVER preference; the next onPause sets it
                // again.
                whenPaused = 0;
            }
        }


        
        // Looks up the retained provider by tag "uif" and adds it only when absent, so later
        // resumes, including after re-creation, reuse the same instance. The commit is
        // asynchronous, but setUiServices below uses the field directly, so it takes effect at
        // once.
        uiProvFragment = (UiServicesProviderFragment) getFragmentManager().findFragmentByTag("uif");
        if (uiProvFragment == null) {
            logger.info("creating new UiServicesProvider");
            uiProvFragment = new UiServicesProviderFragment();
            getFragmentManager().beginTransaction().add(uiProvFragment, "uif").commit();
        }
        uiProvFragment.setUiServices(this);

    }



    @Override
    public UiServices getUiServices() {
        // Returns what the retained provider holds, which is this fragment once onResume has run.
        return uiProvFragment.getUiServices();
    }

    /**
     * Only the first call whose number belongs to the row is handled. Example: calls [A unrelated,
     * B the row's number] gives B, then the loop stops. With ASK, a dialog carries the prepared
     * intent; any other preference starts the log-a-call screen at once.
     */
    private void checkCalls(SCFactory.LogACall pref, List<PhoneEvent> calls) {
        if (row != null) {
            for (final PhoneEvent call : calls) {
                if (row.hasPhoneNumber(call.getNumber())) {
                    final UiIntent intent = DetailNewActivity.makeIntentForLogACall(getActivity(), transport.getDatabaseManager().getSchemaFactory(), row.getPrimaryId(), call);
                    if (pref == SCFactory.LogACall.ASK) {
                        final LogCallDialog dialog = LogCallDialog.newInstance(intent.getIntent());
                        dialog.show(getFragmentManager(), "dialog");
                    } else {
                        startActivityForResult(intent, null);
                    }
                    break;
                }
            }
        }
    }




    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(saveCompleteListener);
        
        // Marks the start of the window that the next onResume searches for calls.
        whenPaused = System.currentTimeMillis();
    }






    // --------- part of onServiceAvailable handling.

    @Override
    public void onTransportServiceAvailable(ITransportService transportService) {
        super.onTransportServiceAvailable(transportService);
        // Once the transport exists and a row is loaded, the banner can read the edit status and
        // the bookmark item can query the bookmark store.
        if (transportService != null && row != null) {
            updateSaveStatus(row);
            /* Make sure that the presence of the bookmark menu item gets refreshed. */
            getSherlockActivity().invalidateOptionsMenu();
        }
    }
    
    @Override
    protected boolean shouldShowDetailTitleBar() {
        // The title bar is also shown when this fragment sits in the secondary fragment container.
        return super.shouldShowDetailTitleBar() || getId() == R.id.secondary_fragment;
    }

    // --------- part of onRowLoaded handling.

    private void updateSaveStatus(SObject row) {
        // Status stays null when there is no transport or no row, and the banner treats null as
        // nothing to show.
        final EditStatus status = (transport != null && row != null) ? transport.getDatabaseManager().getEditStatusManager().loadEditStatus(row.getPrimaryId()) : null;


        saveStatus.updateEditStatus(transport, row.getPrimaryId(), status);
        // Signals UpdateComplete each time the banner is refreshed, with this method's name as the
        // source label.
        ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.UpdateComplete, "DetailViewFragment.updateSaveStatus()");
    }    
    
    @Override
    protected void onRowLoaded(SObject row) {
        super.onRowLoaded(row);
        // The base class handles the row first; the banner then reflects that row's edit status.
        updateSaveStatus(row);
    }

    @Override
    protected void onFormLoaded(DetailAdapterFactory.AdapterResult adapterResult) {
        super.onFormLoaded(adapterResult);
        {
            // The related lists are taken to be the last group. Example: 4 groups expands group 3;
            // the child index is then turned into a packed position and then into a flat position
            // for checking and scrolling. If the id is not found (childIdx < 0), the group is only
            // expanded.
            final Bundle args = getArguments();
            
            if (args.containsKey(ARG_SELECT_RELATED_LIST_ID)) {
                final DetailExpandableAdapter adapter = adapterResult.getExpandableListAdapter();
                final int groupCount = adapter.getGroupCount();
                twistieListView.expandGroup(groupCount - 1);
                final int childIdx = adapter.getLayoutSections().getRelatedListSection().getIndexOfRelatedListId(args.getInt(ARG_SELECT_RELATED_LIST_ID));
                if (childIdx >= 0) {
                    int flatPos = twistieListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupCount - 1, childIdx));
                    twistieListView.setItemChecked(flatPos, true);
                    twistieListView.smoothScrollToPosition(flatPos);
                }

                

            }
        }

        // Sent after every form load, whether or not a related list was selected.
        ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete, "DetailViewFragment.onFormLoaded()");
    }
    
    
    /**
     * On SAVE_COMPLETE for this record, refreshes the banner and keeps the permanent id. On
     * RECORD_UPDATED for either the current or the permanent id, shows a toast and reloads. Events
     * for other records are ignored, and so are all events while no row is loaded.
     */
    private class SaveCompleteListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (row != null) {
                final String action = intent.getAction();
                if (action.equals("crm.SAVE_COMPLETE")) {
                    if (intent.getStringExtra("crm.RECORD_ID").equals(row.getPrimaryId())) {
                        updateSaveStatus(row);
                        // Remembered so that later RECORD_UPDATED events under the permanent id
                        // still match, and so that reloads fetch the record by that id.
                        recordNewId = intent.getStringExtra("crm.PERM_RECORD_ID");
                    }

                } else if (action.equals("crm.RECORD_UPDATED")) {
                    final String id = intent.getStringExtra("crm.RECORD_ID");
                    if (id.equals(row.getPrimaryId()) || id.equals(recordNewId)) {
                        Toast.makeText(getActivity(), R.string.record_updated, Toast.LENGTH_LONG).show();
                        // getRecordIdToLoad picks recordNewId when it is set, so the reload
                        // follows the record to its permanent id.
                        reloadRow();
                    }
                }
            }
        }
    }
    /**
     * Permanent id taken from a SAVE_COMPLETE broadcast; null until a save of this record
     * completes.
     */
    private String recordNewId;
    
    @Override
    protected String getRecordIdToLoad(Bundle args) {
        // saveCompleteListener sets recordNewId for us once the record has its permanent id.
        return recordNewId == null ? super.getRecordIdToLoad(args) : recordNewId;
    }




    // -------------- action bar handling

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items from this menu are then shown or hidden per record in onPrepareOptionsMenu.
        inflater.inflate(R.menu.detail_view, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every rule below is evaluated again each time the menu is prepared, for example after
        // invalidateOptionsMenu.
        final MenuItem editItem = menu.findItem(R.id.menu_edit);
        if (editItem != null) {
            editItem.setVisible(row != null && row.isEditable());
        }

        final MenuItem sigCapItem = menu.findItem(R.id.menu_sig_capture);
        if (sigCapItem != null) {
            // Hidden unconditionally here.
            sigCapItem.setVisible(false);
        }

        final MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        if (deleteItem != null) {
            deleteItem.setVisible(row != null && row.isDeletable());
        }
        
        final MenuItem changeOwnerItem = menu.findItem(R.id.menu_change_owner);
        if (changeOwnerItem != null){
        	changeOwnerItem.setVisible(row != null && row.canChangeOwner());
        }

        final MenuItem cloneItem = menu.findItem(R.id.menu_clone);
        if (cloneItem != null){
            cloneItem.setVisible(row != null && row.isClonable());
        }
        
        final MenuItem logCallItem = menu.findItem(R.id.menu_log_a_call);
        if (logCallItem != null) {
            logCallItem.setVisible(canLogACall());
        }


        final MenuItem chatterItem = menu.findItem(R.id.menu_chatter);
        if (chatterItem != null) {
            // hasChatterInstalled returns false when row is null, so row.canChatter is only
            // reached with a loaded row.
            chatterItem.setVisible(hasChatterInstalled() && row.canChatter());
        }

        final MenuItem bookmarkItem = menu.findItem(R.id.menu_bookmark);
        if (bookmarkItem != null) {
            // only offered once the row is loaded
            bookmarkItem.setVisible(row == null ? false : true);

            if (row != null) {
                // Reads the bookmark store through the transport's database; the title and icon
                // flip between add and delete.
                final boolean isBookmarked = isBookmarked();
                bookmarkItem.setTitle(isBookmarked ? R.string.menu_bookmark_del : R.string.menu_bookmark_add);
                bookmarkItem.setIcon(isBookmarked ? R.drawable.ic_action_stared : R.drawable.ic_action_star);
            }
        }
        
        if (row != null) {
            // Runs after the defaults above, so whatever the row sets on these items takes
            // precedence.
            row.onPrepareViewDetailsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        // Dispatches by item id; the method returns false on every path, handled or not.
        if (item.getItemId() == R.id.menu_edit) {

            final UiIntent intent = DetailEditActivity.intentForItem(getActivity(), row);
            startActivityForResult(intent.getIntent(), EDIT_REQUEST_CODE);


        } else if (item.getItemId() == R.id.menu_sig_capture) {

            startSigCapture();


        } else if (item.getItemId() == R.id.menu_delete) {

            final ConfirmDeleteDialogFragment confirmDialog = new ConfirmDeleteDialogFragment();
            confirmDialog.show(getFragmentManager(), "dialog");

        } else if (item.getItemId() == R.id.menu_change_owner) {
        	
        	// The picker's result comes back through CHANGE_OWNER_REQUEST_CODE, where the OwnerId
        	// field is set and saved.
        	SCField fOwner = row.getSCObject().getFields().get("OwnerId");
        	
        	UiIntent intent = ReferencePickerFragment.makeIntent(getActivity(), row, fOwner, getString(R.string.change_owner_title), true);

            startActivityForResult(intent.getIntent(), CHANGE_OWNER_REQUEST_CODE);
        } else if (item.getItemId() == R.id.menu_clone) {
            final UiIntent intent = DetailNewActivity.makeIntentForClone(getActivity(), row);
            startActivityForResult(intent.getIntent(), EDIT_REQUEST_CODE);
        } else if (item.getItemId() == R.id.menu_log_a_call) {
            // Passes no phone event, unlike checkCalls, so no call details are filled in.
            final UiIntent intent = DetailNewActivity.makeIntentForLogACall(getActivity(), transport.getDatabaseManager().getSchemaFactory(), row.getPrimaryId(), null);
            startActivityForResult(intent.getIntent(), EDIT_REQUEST_CODE);
        } else if (item.getItemId() == R.id.menu_chatter) {
            Intent intent = getChatterIntent();
            startActivityForResult(intent, EDIT_REQUEST_CODE);
        } else if (item.getItemId() == R.id.menu_bookmark) {
            // add or delete bookmark
            if (isBookmarked()) {
                deleteBookmark();
            } else {
                addBookmark();
            }
            // Re-prepares the menu so the bookmark title and icon match the new state.
            getSherlockActivity().invalidateOptionsMenu();

        } else if (row != null) {
            // Any other item is offered to the row; a null intent leaves it unhandled.
            final Intent intent = row.getIntentForSelectedMenuItem(getActivity(), transport, item);
            if (intent != null) {
                startActivityForResult(intent, EDIT_REQUEST_CODE);
            }
        }
        return false;
    }

    /**
     * True only for a loaded row whose chatter intent resolves to an installed activity.
     */
    private boolean hasChatterInstalled() {
        boolean result = false;

        if (row != null) {
            Intent intent = getChatterIntent();
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                result = true;
            }
        }

        return result;
    }

    private Intent getChatterIntent() {
        // -- Send Intent to chatter --
        Intent intent = new Intent("com.salesforce.chatter.actions.VIEW");
        intent.setData(Uri.parse("salesforce.com:///" + row.getPrimaryId()));
        return intent;
    }

    protected boolean canLogACall() {
        boolean result = false;

        if (row != null && transport != null) {
            /* It is not legal to log a call against a newly created record, but must wait for it to be synched to the
             * server.
             * It is also not legal to attempt to perform an action such as Log A Call against a record that currently
             * has saved but unsynched changes.
             */
            if (!row.isLocalNewRecord() && !row.isEditPending()) {
                // Beyond the record checks, calls must be enabled in the schema and the preferred
                // call type needs a WhoId or WhatId that can point at this row's type.
                final SCFactory factory = transport.getDatabaseManager().getSchemaFactory();

                if (factory.canLogACall()) {
                    final SCObject type = factory.getLogACallAsTypePreference();

                    result = canBeAReference(type.getFields().get("WhoId")) || canBeAReference(type.getFields().get("WhatId"));
                }
            }
        }
        return result;
    }

    private boolean canBeAReference(SCField field) {
        // A missing field gives false; the field must be creatable, and its reference targets must
        // include the row's object type.
        return field != null && field.hasFlag(SCField.Flag.Creatable) && field.getReferences().contains(row.getSCObject());
    }

    private boolean isBookmarked() {
        return Bookmarks.isFavorite(transport.getDatabaseManager(), row.getPrimaryId());
    }

    private void addBookmark() {
        Bookmarks.add(transport.getDatabaseManager(), row.getPrimaryId());
        Toast.makeText(getActivity(), R.string.bookmark_added, Toast.LENGTH_SHORT).show();
    }

    private void deleteBookmark() {
        Bookmarks.delete(transport.getDatabaseManager(), row.getPrimaryId());
        Toast.makeText(getActivity(), R.string.bookmark_deleted, Toast.LENGTH_SHORT).show();
    }

    private void startSigCapture() {
        // Asks asynchronously whether a signature attachment exists. A null id starts the capture
        // directly; otherwise the user must confirm replacing it. The getActivity check drops the
        // result if the fragment has been detached in the meantime.
        final SigCaptureQueryTask task = new SigCaptureQueryTask(transport.getDatabaseManager(), new SigCaptureQueryTask.CompletionListener() {
            public void onSigCaptureQueryResult(String attachmentId) {
                if (getActivity() != null) {
                    if (attachmentId == null) {
                        reallyStartSigCapture(null);
                    } else {
                        final ConfirmRepalceSigCaptureDialogFragment dialog = ConfirmRepalceSigCaptureDialogFragment.newInstance(attachmentId);
                        dialog.show(getFragmentManager(), "dialog");
                    }
                }
            }
        });
        task.execute(row.getPrimaryId());
    }

    private void reallyStartSigCapture(String existingAttachmentIid) {
        // A null existing id means a new attachment; otherwise the existing id is passed along
        // with the record id.
        final UiIntent intent = SigCaptureCreateAttachementFragment.makeIntent(getActivity(), row.getPrimaryId(), existingAttachmentIid);
        startActivityForResult(intent.getIntent(), EDIT_REQUEST_CODE);
    }

    private void reallyDelete() {
        logger.info("User selected to delete record " + row.getPrimaryId());
        try {
            // Failures from the edit facade are rethrown unchecked, so the result below is only
            // set after the delete call returns.
            transport.getEditFacade().deleteSObject(row);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        getActivity().setResult(Activity.RESULT_OK);
        // Hosts that manage fragments close just this fragment; other hosts finish the whole
        // activity.
        if (getActivity() instanceof ActivityUiServices) {
            ((ActivityUiServices)getActivity()).closeFragment(this);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: EDIT_REQUEST_CODE with RESULT_CANCELED matches neither branch and goes to
        // super, and so does a cancelled owner change.
        if (requestCode == EDIT_REQUEST_CODE  && resultCode == Activity.RESULT_OK) {
            reloadRow();
        } else if (requestCode == CHANGE_OWNER_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            String newOwnerId = data.getStringExtra("selected_value");
            // Writes the picked id into OwnerId, then saves the row's changes as a ChangeOwner
            // edit before reloading.
            row.setValue(row.getSCObject().getFields().get("OwnerId"), newOwnerId);
            
            try {
                transport.getEditFacade().updateSObject(row, row.getChanges(), EditStatus.EditType.ChangeOwner, null);
                reloadRow();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }  
            
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }




    /**
     * Takes no state of its own; on confirm it finds the DetailViewFragment in the content,
     * primary or secondary container and calls reallyDelete.
     */
    public static class ConfirmDeleteDialogFragment extends ButtonsDialogFragment {

        @Override
        protected void configureView(View v) {
            final Button b = setupButton(v, R.id.dialog_button_1, R.string.delete_yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ((DetailViewFragment)findFragment(DetailViewFragment.class, android.R.id.content, R.id.primary_fragment, R.id.secondary_fragment)).reallyDelete();
                }
            });
            // Marks the confirming button as destructive; the second button only dismisses.
            setButtonRed(b);

            setupButton(v, R.id.dialog_button_2, R.string.delete_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        protected CharSequence getTitleString() {
            return getString(R.string.delete_dialog_title);
        }
    }

    /**
     * Keeps the prepared log-a-call intent as a parcelable argument, so it survives re-creation of
     * the dialog; "yes" launches it through the found DetailViewFragment.
     */
    public static class LogCallDialog extends ButtonsDialogFragment {
        private static final String INTENT = "intent";

        static LogCallDialog newInstance(Intent intent) {
            final LogCallDialog dialog = new LogCallDialog();

            final Bundle args = new Bundle();
            args.putParcelable(INTENT, intent);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        protected void configureView(View v) {
            setupButton(v, R.id.dialog_button_1, R.string.yes, new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    final Intent intent = getArguments().getParcelable(INTENT);
                    ((DetailViewFragment)findFragment(DetailViewFragment.class, android.R.id.content, R.id.primary_fragment, R.id.secondary_fragment)).startActivityForResult(new UiIntent(intent), null);
                }
            });
            setupButton(v, R.id.dialog_button_2, R.string.no, new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        protected CharSequence getTitleString() {
            return getString(R.string.call_log_call);
        }

    }



    /**
     * Stores the existing attachment id under "ID"; "yes" passes it to reallyStartSigCapture, so
     * the existing attachment id is passed on.
     */
    public static class ConfirmRepalceSigCaptureDialogFragment extends ButtonsDialogFragment {

        static ConfirmRepalceSigCaptureDialogFragment newInstance(String existingAttachmentId) {
            final ConfirmRepalceSigCaptureDialogFragment dialog = new ConfirmRepalceSigCaptureDialogFragment();
            final Bundle args = new Bundle();
            args.putString("ID", existingAttachmentId);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        protected void configureView(View v) {
            final Button b = setupButton(v, R.id.dialog_button_1, R.string.yes, new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    String id = getArguments().getString("ID");
                    ((DetailViewFragment)findFragment(DetailViewFragment.class, android.R.id.content, R.id.primary_fragment, R.id.secondary_fragment)).reallyStartSigCapture(id);
                }
            });

            setButtonRed(b);
            
            setupButton(v, R.id.dialog_button_2, R.string.no, new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        protected CharSequence getTitleString() {
            return getString(R.string.overwrite_sig_cap_title);
        }
    }

    @Override
    protected boolean shouldReloadOnDataChange() {
        return true;
    }

    @Override
    protected BaseFormLoader makeFormLoader(SObject row) {
        // Requires the transport, because the loader reads through its DatabaseManager.
        return new DetailFormLoader(getActivity(), transport.getDatabaseManager(), row);
    }

    protected static class DetailFormLoader extends BaseFormLoader {
        DetailFormLoader(Context ctx, DatabaseManager mgr, SObject row) {
            super(ctx, mgr, row);
        }
        @Override
        protected DetailAdapterFactory.AdapterResult makeAdapter(LayoutInflater inflater, SCForm form) {
            // Builds the view adapter for the loaded form and row using the schema factory of the
            // loader's manager.
            return DetailAdapterFactory.getViewAdapter(inflater, getContext(), mgr.getSchemaFactory(), form, row);
        }
    }
}
