/*
 * Lists the device's non-missed calls from the past month and lets the user log one against a
 * matching record. Two loaders feed it: the call-log cursor starts in onCreate, the logged-calls
 * set starts once the transport service is available, and whichever finishes second builds the
 * Adapter. The fragment hands itself to Resolver as a Runnable, and run() schedules a list redraw
 * so rows pick up lookups that finished after they were bound. Clicking a row opens its logged
 * record, logs the call against its single match, or offers a picker when several match.
 */
package com.salesforce.crm.activities.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.salesforce.crm.PhoneEvent;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.activities.detail.DetailNewActivity;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.crm.datastore.LoggedCalls;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.ui.DialogFragmentWithEvents;
import com.salesforce.ui.UiIntent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CallLogFragment extends TitleAndListViewFragment implements Runnable {
    /**
     * Projection for the call-log query; Adapter and makePhoneEvent read these columns by name.
     */
    private static final String[] CALL_LOG_FIELDS = {
        Calls._ID, Calls.DATE, Calls.NUMBER, Calls.DURATION, Calls.CACHED_NAME, Calls.TYPE
    };

    private Adapter adapter;
    private LoggedCalls loggedCalls;
    private Cursor callLogCursor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setTitle(getString(R.string.tab_call_log), null, R.drawable.tab_phone);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCallLogLoader();
    }

    private void initCallLogLoader() {
        // Loader id 0 is the call log; id 1 below is the logged-calls set.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // E.g. a load made now covers calls since the same moment one calendar month ago.
                Calendar start = Calendar.getInstance();
                start.add(Calendar.MONTH, -1);
                // Drops missed calls by comparing TYPE with MISSED_TYPE and keeps rows whose DATE
                // is at or after the cutoff, newest first, with both values passed as bind
                // arguments.
                return new CursorLoader(getActivity(), Calls.CONTENT_URI, CALL_LOG_FIELDS,
                        Calls.TYPE + "<>? and " + Calls.DATE + ">=?",
                        new String[] { String.valueOf(Calls.MISSED_TYPE), String.valueOf(start.getTimeInMillis()) },
                        Calls.DATE + " DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                onCalLogCursorFinished(data);
            }

            @Override public void onLoaderReset(Loader<Cursor> loader) {}
        });
    }

    @Override
    public void onTransportServiceAvailable(ITransportService service) {
        super.onTransportServiceAvailable(service);
        // A later transport connection keeps the existing adapter and only refreshes which calls
        // are logged before redrawing the rows.
        if (adapter != null) {
            adapter.refreshLoggedCalls();
            getListView().invalidateViews();
        } else {
            initLoggedCallsLoader();
        }
    }

    private void initLoggedCallsLoader() {
        // restartLoader replaces any existing loader with id 1, so the new one reads through the
        // current transport's database manager.
        getLoaderManager().restartLoader(1, null, new LoaderManager.LoaderCallbacks<LoggedCalls>() {
            @Override public Loader<LoggedCalls> onCreateLoader(int id, Bundle args) {
                return new LoggedCallsLoader(transport.getDatabaseManager());
            }
            @Override public void onLoadFinished(Loader<LoggedCalls> loader, LoggedCalls data) {
                onLoggedCallsFinished(data);
            }
            @Override public void onLoaderReset(Loader<LoggedCalls> loader) {}
        });
    }

    /**
     * Each finish handler stores its own result and builds the adapter only when the other result
     * is present, so completion order does not matter; a later delivery from either loader builds
     * a fresh adapter from both current values.
     */
    private void onLoggedCallsFinished(LoggedCalls data) {
        loggedCalls = data;
        if (callLogCursor != null) createAdapter();
    }

    private void onCalLogCursorFinished(Cursor data) {
        callLogCursor = data;
        if (loggedCalls != null) createAdapter();
    }

    private void createAdapter() {
        adapter = new Adapter(getActivity(), transport.getDatabaseManager().getSchemaFactory(),
                callLogCursor, loggedCalls, new Resolver(transport.getDatabaseManager(), this));
        setListAdapter(adapter);
    }

    /**
     * Can be called from any thread: posting to the list view moves the redraw onto the main
     * thread, and invalidating rebuilds the visible rows so finished lookups show up.
     */
    @Override
    public void run() {
        // make sure this happens on the main thread
        getListView().post(new Runnable() {
            @Override public void run() {
                getListView().invalidateViews();
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The row's tag is the CallViewHolder whose fields bindView filled for this position.
        Adapter.CallViewHolder holder = (Adapter.CallViewHolder) view.getTag();
        if (holder.existingRecordId != null) {
            UiIntent intent = DetailViewFragment.makeIntent(getActivity(), holder.existingRecordId);
            startActivityForResult(intent.getIntent(), 1);
        } else {
            ArrayList<PhoneMatch> matches = holder.matches;
            PhoneEvent call = makePhoneEvent(listView, position);
            // One match logs the call against it directly, several open a picker to choose the
            // parent, and none, or matching still pending, makes the click do nothing.
            if (matches != null && matches.size() == 1) {
                PhoneMatch match = matches.get(0);
                startLogACall(match, call);
            } else if (matches != null && matches.size() > 1) {
                ParentPickerDialog dialog =
                        ParentPickerDialog.newInstance(transport.getDatabaseManager().getSchemaFactory(), matches, call);
                dialog.show(getFragmentManager(), "dialog");
            }
        }
    }

    private void startLogACall(PhoneMatch parent, PhoneEvent call) {
        SCFactory schema = transport.getDatabaseManager().getSchemaFactory();
        // Opens the new-record screen in log-a-call mode with the chosen match's id as the parent
        // and the PhoneEvent describing the call.
        UiIntent intent = DetailNewActivity.makeIntentForLogACall(getActivity(), schema, parent.getId(), call);
        startActivityForResult(intent.getIntent(), 1);
    }

    private PhoneEvent makePhoneEvent(ListView listView, int position) {
        CursorAdapter adapter = (CursorAdapter)listView.getAdapter();
        Cursor cursor = (Cursor) adapter.getItem(position);
        int id = cursor.getInt(cursor.getColumnIndex(Calls._ID));
        long start = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
        // DURATION is stored in seconds and PhoneEvent takes milliseconds, e.g. a 90-second call
        // becomes 90000.
        long dur = cursor.getLong(cursor.getColumnIndex(Calls.DURATION)) * 1000;
        String num = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
        return new PhoneEvent(start, dur, num, id);
    }

    /**
     * Renders each match as its name plus icon in the dropdown row layout, reusing convertView
     * when the list offers one.
     */
    private static class PhoneMatchAdapter extends ArrayAdapter<PhoneMatch> {
        private final LayoutInflater inf;

        PhoneMatchAdapter(Context ctx, int layoutId, List<PhoneMatch> items) {
            super(ctx, layoutId, items);
            inf = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inf.inflate(R.layout.reference_picker_spinner_dropdown_item, parent, false);
            }
            PhoneMatch obj = getItem(position);

            TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
            tv.setText(obj.getName());

            ImageView icon = (ImageView)convertView.findViewById(android.R.id.icon);
            icon.setImageBitmap(obj.getIcon());
            return convertView;
        }
    }

    public static class ParentPickerDialog extends DialogFragmentWithEvents {
        private static final String CALL = "call";
        private static final String ITEMS = "items";

        /**
         * The matches and the call travel in the fragment arguments as parcelables, so the dialog
         * can be rebuilt after recreation.
         */
        static ParentPickerDialog newInstance(SCFactory factory, ArrayList<PhoneMatch> items,
                                              PhoneEvent call) {
            Bundle args = new Bundle();
            args.putParcelable(CALL, call);
            args.putParcelableArrayList(ITEMS, items);
            ParentPickerDialog dialog = new ParentPickerDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle state) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.call_log_pick_parent);
            builder.setCancelable(true);
            @SuppressWarnings("hiding")
            final List<PhoneMatch> items = getArguments().getParcelableArrayList(ITEMS);
            PhoneMatchAdapter adapter = new PhoneMatchAdapter(getActivity(),
                    R.layout.reference_picker_spinner_dropdown_item, items);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen match is taken by position from the same list the adapter shows,
                    // and the call is logged through the CallLogFragment found by its id; as a
                    // nested class the dialog may call that private method.
                    dismiss();
                    PhoneEvent call = getArguments().getParcelable(CALL);
                    ((CallLogFragment)
                            findFragment(CallLogFragment.class, R.id.callog_fragment))
                                    .startLogACall(items.get(which), call);
                }
            });
            builder.setIcon(R.drawable.phone);
            return builder.create();
        }
    }

}
