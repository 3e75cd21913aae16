/*
 * Shows the record save queue, read from _RecordCache joined to _Name and ordered by oldest
 * processing time first. The loader starts only once the transport service is available, because
 * the query needs its data database. While the fragment is resumed, local broadcasts for completed
 * saves or updated records restart the loader. Each result is swapped into a SaveStatusAdapter
 * that is created on the first load. Choosing edit on the only remaining row finishes the
 * activity.
 */
package com.salesforce.crm.activities.saves;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.DataQueryLoader;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.util.Filters;

/**
 * List the current, record-related save status items in the database
 */
public class SaveStatusListViewFragment extends TitleAndListViewFragment implements
        LoaderManager.LoaderCallbacks<CursorHelper>,
        SaveStatusAdapter.OnEditSelected {

    private static final int LOADER_ID = 1;

    /**
     * It is registered only between onResume and onPause, so broadcasts received while paused
     * trigger no requery.
     */
    private BroadcastReceiver saveChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requeryList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        inflateEmptyTextStub(v);
        setTitle(getString(R.string.save_status_title), null, R.drawable.icon);
        // The loading text stays until the first result arrives, and then onLoadFinished replaces
        // it.
        emptyText.setText(R.string.loading);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter f = Filters.filterWithActions("crm.SAVE_COMPLETE", "crm.RECORD_UPDATED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(saveChangeListener, f);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(saveChangeListener);
    }

    @Override
    public void onTransportServiceAvailable(ITransportService ts) {
        super.onTransportServiceAvailable(ts);
        // initLoader reuses an existing loader with this id, whereas requeryList restarts it to
        // force a fresh query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    void requeryList() {
        // A broadcast can arrive after the fragment has left its activity, and then there is no
        // loader manager to restart.
        if (getActivity() != null) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

// loader implementation

    @Override
    public Loader<CursorHelper> onCreateLoader(int id, Bundle args) {
        // ROWID is aliased to _id because cursor adapters need that column; the left outer join
        // keeps saves that have no name row, leaving name null.
        String sql = "select s.ROWID as _id,nm.name,s.pkid,s.op,s.statusCode,s.resultCode,s.localizedError,s.soapFault,s.processingTimestamp,s.editType,s.backupRecord"
                + " from _RecordCache s left outer join _Name nm on s.pkid = nm.id order by s.processingTimestamp asc";
        return new DataQueryLoader(getActivity(), transport.getDatabaseManager().getDataDb(), sql);
    }

    @Override
    public void onLoadFinished(Loader<CursorHelper> loader, CursorHelper data) {
        swapCursor(data);
        // Set after each load, so if the list is empty the message now says there are no pending
        // edits.
        emptyText.setText(R.string.save_no_pending_edits);
        ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.LoadComplete, "SaveStatusListViewFragment.onLoadFinished()");
    }

    private void swapCursor(CursorHelper results) {
        SaveStatusAdapter adapter = (SaveStatusAdapter) getListAdapter();
        // The adapter is built on the first load with this fragment as its edit listener, and
        // later loads swap in the new cursor.
        if (adapter == null) {
            adapter = new SaveStatusAdapter(getActivity(), this, transport, results);
            setListAdapter(adapter);
        } else {
            adapter.swapCursor(results);
        }
    }

    @Override
    public void onLoaderReset(Loader<CursorHelper> loader) {
        // Passing null lets the adapter drop the cursor the loader is about to release.
        swapCursor(null);
    }

    @Override
    public void onUserSelectedEdit(String recordId) {
        // The count is read before the edited row leaves the list, so 1 means that row was the
        // last one.
        if (getListAdapter().getCount() == 1) {
            getActivity().finish();  // that was the last one so it's done
        }
    }
}
