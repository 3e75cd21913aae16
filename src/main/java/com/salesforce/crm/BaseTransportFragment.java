/*
 * Fragment base that holds a transport service connection only while resumed, connecting on each
 * resume and disconnecting on each pause, with empty callbacks for subclasses to override.
 */
package com.salesforce.crm;

import com.actionbarsherlock.app.SherlockFragment;
import com.salesforce.crm.udas.ITransportService;

public class BaseTransportFragment extends SherlockFragment implements TransportServiceConnector.Listener {

    private TransportServiceConnector connector;

    @Override
    public void onResume() {
        super.onResume();

        // Prepare and connect the Transport Service
        if(connector == null) {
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
    public void onTransportServiceAvailable(ITransportService transportService) {
    }

    @Override
    public void onTransportServiceDisconnected() {
    }
}
