/*
 * Shows the recently viewed items list and lets the user clear it. Nothing loads until a transport
 * service is available: onTransportServiceAvailable enables the clear menu item and starts a
 * RecentLoader query, whose adapter replaces the list and switches the empty text from loading to
 * instructions. While resumed, a local broadcast receiver reloads the list on table-truncated or
 * sync-completed actions. Clearing goes through ConfirmDeleteDialog, whose confirm button finds
 * this fragment and calls reallyDelete to wipe the recent items and reload. The protected title,
 * icon, action, loader and dialog-title hooks let subclasses reuse the same flow.
 */
package com.salesforce.crm.activities.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.salesforce.crm.MixedTypeCursorAdapter;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.TransportServiceConnector;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.Filters;
import com.salesforce.ui.ButtonsDialogFragment;

import java.util.ArrayList;

public class RecentFragment extends TitleAndListViewFragment implements TransportServiceConnector.Listener {

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reload the list only while
     * the fragment is resumed.
     */
    private BroadcastReceiver dataUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadDataForList();
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without this, onCreateOptionsMenu is not called and the clear item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // emptyText is used right below, so the stub is inflated first.
        inflateEmptyTextStub(v);
        emptyText.setText(R.string.loading);
        setTitle(getTitleText(), null, getTitleIconId());
        return v;
    }

    protected int getTitleIconId() {
        return R.drawable.recent;
    }

    protected String getTitleText() {
        return getString(R.string.tab_label_recent);
    }

    /**
     * Each broadcast action listed here triggers a reload; subclasses can return a different set.
     */
    protected ArrayList<String> getActionsThatShouldReloadList() {
        return Lists.newArrayList("crm.TABLE_TRUNCATED", "crm.SYNC_COMPLETED");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume; onLoadFinished later replaces it with the instructions text.
        emptyText.setText(R.string.loading);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataUpdateListener, Filters.filterWithActions(getActionsThatShouldReloadList()));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataUpdateListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.recents, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing dereferences transport, so the item stays disabled until the service is
        // available.
        menu.findItem(R.id.menu_clear_items).setEnabled(null != transport);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_clear_items) {
            clearItems();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's view holder supplies the type and row id; rows without a holder or type
        // are ignored. The host activity must implement OnListItemClick, or the cast fails.
        MixedTypeCursorAdapter.ViewHolder vh = (MixedTypeCursorAdapter.ViewHolder) v.getTag();
        if (vh != null && vh.getObjectType() != null) {
            // notify activity that record was selected
            ((TitleAndListViewFragment.OnListItemClick) this.getActivity()).onDetailRecordSelected(this, vh.getObjectType(), vh.getRowId());
        }
    }
    
    @Override 
    public void onTransportServiceAvailable(ITransportService ts) {
        super.onTransportServiceAvailable(ts);
        getSherlockActivity().invalidateOptionsMenu(); // so clear menu option becomes enabled
        // First load; earlier calls to loadDataForList did nothing while transport was null.
        loadDataForList();
    }

    protected Loader<MixedTypeCursorAdapter> createLoader(int id, Bundle args) {
        // Assumes transport is set; loadDataForList checks that before starting the loader.
        return new RecentLoader(getActivity(), transport.getDatabaseManager());
    }

    protected int getEmptyInstructionsStringId() {
        return R.string.recent_instructions;
    }

    protected void loadDataForList() {
        // With no transport this is a no-op, and onTransportServiceAvailable loads the list once
        // the service arrives.
        if (null != transport) {
            // restartLoader with id 0 drops any earlier load for that id, so each call runs a
            // fresh query.
            getLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<MixedTypeCursorAdapter>() {
                @Override
                public Loader<MixedTypeCursorAdapter> onCreateLoader(int id, Bundle args) {
                    return createLoader(id, args);
                }

                @Override
                public void onLoadFinished(Loader<MixedTypeCursorAdapter> loader, MixedTypeCursorAdapter data) {
                    setListAdapter(data);
                    // Once loading is done, an empty list shows the instructions instead of the
                    // loading text.
                    emptyText.setText(getEmptyInstructionsStringId());
                    ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete, "RecentFragment.loadDataForList.onLoadFinished()");
                }

                @Override
                public void onLoaderReset(Loader<MixedTypeCursorAdapter> loader) {
                }
            });
        }
    }

    protected String getDeleteDialogTitle() {
        return getString(R.string.delete_recents);
    }

    protected void clearItems() {
        // Nothing is deleted here; deletion waits for the confirm button in the dialog.
        final ConfirmDeleteDialog d = ConfirmDeleteDialog.getInstance(getDeleteDialogTitle());
        d.show(getFragmentManager(), "confirm");
    }

    protected void reallyDelete() {
        // Reloading right after clearing makes the list show the now empty result.
        transport.getDatabaseManager().getRecentItems().clearRecentItems();
        loadDataForList();
    }

    /**
     * Simple modal dialog to confirm deletion of records
     */
    public static class ConfirmDeleteDialog extends ButtonsDialogFragment {
        private final static String TITLE = "title"; // bundle key for title

        /**
         * The title goes through the arguments bundle, which Android keeps when it re-creates the
         * fragment, so getTitleString can still read it.
         */
        static ConfirmDeleteDialog getInstance(String title) {
            final ConfirmDeleteDialog d = new ConfirmDeleteDialog();
            final Bundle args = new Bundle();
            args.putString(TITLE, title);
            d.setArguments(args);
            return d;
        }

        @Override
        protected void configureView(View v) {
            // The confirm button dismisses the dialog, then calls reallyDelete on the
            // RecentFragment that findFragment locates among the listed container ids.
            Button b = setupButton(v, R.id.dialog_button_1, R.string.button_clear, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // yes -> clear all recent items
                    ((RecentFragment) findFragment(RecentFragment.class, android.R.id.content, R.id.primary_fragment, R.id.recent_fragment)).reallyDelete();
                }
            });
            // The destructive choice is shown in red.
            setButtonRed(b);

            setupButton(v, R.id.dialog_button_2, R.string.delete_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // no -> cancel
                    dismiss();
                }
            });
        }

        @Override
        protected CharSequence getTitleString() {
            // Reads the title stored under TITLE by getInstance.
            return getArguments().getString(TITLE);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reports the same LoadComplete event as a finished list load, once the dialog has
            // started.
            ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete, "RecentFragment.ConfirmDeleteDialog.onStart()");
        }
    }
}
