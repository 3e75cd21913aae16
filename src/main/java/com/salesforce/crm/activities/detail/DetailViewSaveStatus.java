/*
 * Shows one record's save state in a banner that is inflated from a ViewStub the first time it is
 * needed. The banner is hidden when there is no edit status and shows a progress message while the
 * status code is not COMPLETE. A COMPLETE status that is still recorded shows the failure text,
 * with the localized error. updateEditStatus is the entry point; the base class supplies the view,
 * the edit and revert buttons, their click handling, and the stored recordId and transport.
 */
package com.salesforce.crm.activities.detail;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.datastore.EditStatus;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.StatusCode;

class DetailViewSaveStatus extends DetailViewBaseSaveStatus {
    private final ViewStub stub;

    private ProgressBar progress;
    private TextView statusText;

    DetailViewSaveStatus(FragmentActivity ctx, View containerView) {
        super(ctx);
        stub = (ViewStub) containerView.findViewById(R.id.detail_edit_status_stub);
    }

    
    void updateEditStatus(ITransportService transport, String recordId, EditStatus status) {
        assert recordId != null;
        // A status can only exist with a transport, since the fragment loads it through one.
        assert transport != null || status == null;

        // Kept for the base class's edit and revert button handlers.
        this.recordId = recordId;
        this.transport = transport;
                
        if (status == null) {
            hideStatus();
        } else if (status.getStatusCode() != StatusCode.COMPLETE) {
            showPending();
        } else {
            showEditFailed(status);
        }
    }

    @Override
    protected void inflateIfNeeded() {
        // A ViewStub can inflate only once, so the null view guards every later call.
        if (view == null) {
            view = stub.inflate();
            buttonBar = view.findViewById(R.id.button_bar);

            edit = (Button) view.findViewById(R.id.button_edit);
            revert = (Button) view.findViewById(R.id.button_give_up);
            edit.setOnClickListener(this);
            revert.setOnClickListener(this);

            statusText = (TextView) view.findViewById(android.R.id.text1);
            progress = (ProgressBar) view.findViewById(R.id.save_status_progress_bar);
        }
    }

    @Override
    protected void showPending() {
        super.showPending();
        statusText.setText(R.string.save_in_progress);
        progress.setVisibility(View.VISIBLE);
    }
    
    private void showEditFailed(EditStatus editStatus)  {
        showEditFailed(editStatus.getEditType());
        // Formats the localized error into save_failed_ticker; the progress bar is hidden because
        // nothing is in flight.
        statusText.setText(context.getString(R.string.save_failed_ticker, editStatus.getLocalizedError()));
        progress.setVisibility(View.GONE);
    }
}
