package com.salesforce.crm.udas;

import com.salesforce.crm.transport.TransportState;

/**
 * Logically connected means the server answered with success. Physically connected only means the
 * link is up, so the first can be false while the second is true.
 */
public interface ITransportStatus {

    /**
     * indicates whether things are connected - ie the server has been contacted and success was
     * received.
     */
    public boolean isLogicallyConnected();

    /** indicates whether the server is physically connected. */
    public boolean isPhysicallyConnected();

    /** gets the name of the host that we are currently connected to, if connected. */
    public String getServerName();

    /**
     * returns the time of the last activity (last send/receive) - generally used to
     * decide whether or not to keep the connection open
     */
    public long lastActivity();

    /** gets the transport state */
    public TransportState getState();

    /** gets the size of the queue of things that need to be sent */
    public int sendQueueSize();
}
