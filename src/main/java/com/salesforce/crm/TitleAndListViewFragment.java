package com.salesforce.crm;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.salesforce.crm.udas.ITransportService;

public class TitleAndListViewFragment extends LastSyncListFragment implements TransportServiceConnector.Listener {

    public interface OnTitleChangeListener {
        /**
         * Notify the listener that the title should be updated.
         * @param updatingFragment The reference to the fragment instance that is performing the update.
         * @param updatedLabel The new label to set.
         * @param updatedIcon The new icon to show.
         * @param fragmentTag The tag of the updatingFragment.
         */
        public void onTitleChanged(Fragment updatingFragment, CharSequence updatedLabel, Bitmap updatedIcon,
                int fragmentTag);
    }

    public interface OnListItemClick {
        /**
         * Called when a record has been chosen.
         * @param updatingFragment The reference to the fragment instance that is performing the update.
         * @param recordId The record ID chosen.
         * @param objectName The description of the recordId
         */
        public void onDetailRecordSelected(Fragment updatingFragment, String recordId, String objectName);

        /**
         * Called when no record is available for the chosen row.
         * @param updatingFragment The reference to the fragment instance that is performing the update.
         */
        public void onNoRecordSelected(Fragment updatingFragment);
    }

    protected TextView emptyText;

    private TransportServiceConnector connector;
    protected ITransportService transport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.title_and_list_f, null);
    }

    protected void inflateEmptyTextStub(View view) {
        final ViewStub emptyTextStub = (ViewStub) view.findViewById(R.id.empty_text_stub);
        emptyText = (TextView) emptyTextStub.inflate();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (connector == null) {
            connector = new TransportServiceConnector(this);
        }
        connector.connect(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        connector.disconnect(getActivity());
    }

    @Override
    public void onTransportServiceAvailable(ITransportService ts) {
        transport = ts;
    }

    @Override
    public void onTransportServiceDisconnected() {
        // Do nothing
    }

}
