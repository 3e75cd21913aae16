package com.salesforce.crm.transport;

import android.content.Context;

import com.salesforce.crm.R;

/**
 * Represents the state of an underlying connection.
 */
public enum TransportState {

    /**
     * State indicates no connection has ever been attempted.
     */
    UNINITIALIZED(R.string.state_closed),

    /**
     * This state is used to tell the TransportManager to shutdown its services.
     */
    CLOSED(R.string.state_closed),

    /**
     * While waiting for a connected message, then no messages can be sent.
     */
    WAIT_FOR_CONNECT_CONFIRM(R.string.state_connecting),

    /**
     * Once open the TransportSender can be used.
     */
    OPEN(R.string.state_open),

    /**
     * Send the CloseRequest message, however more messages can arrive (e.g. ReceiptNotifications). Once we receive a
     * {@link TransportPublicMessageTypes#CLOSE_REQUEST_CONFIRMED} then the disconnect process is complete and the
     * TransportManager will shutdown.
     */
    CLOSING(R.string.state_closing);

    private final int labelId;

    private TransportState(int labelId) {
        this.labelId = labelId;
    }

    public String getLabel(Context ctx) {
        return ctx.getString(labelId);
    }

}
