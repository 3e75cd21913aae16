package com.salesforce.crm.transport;

import com.salesforce.crm.udas.ITransportStatus;

/**
 * Class used by the TransportManager to return its current status.
 */

public class TransportStatusImpl implements ITransportStatus {

    private final boolean physicallyConnected;
    private final boolean logicallyConnected;
    private final String server;
    private final int sendQueue;
    private final long lastActivity;
    private TransportState state;

    /**
     * @param physicallyConnected true when there is a socket connection
     * @param logicallyConnected true when the connect handshake ("Hello") has been completed and session is ready to
     *            be used.
     * @param serverName the CRM server name of the other side of the socket
     * @param sendQueue the number of messages waiting to be sent
     * @param lastActivity when was the last network activity
     * @param state the state of the TransportManager.
     */
    public TransportStatusImpl(boolean physicallyConnected, boolean logicallyConnected, String serverName, int sendQueue, long lastActivity,
            TransportState state) {
        this.physicallyConnected = physicallyConnected;
        this.logicallyConnected = logicallyConnected;
        this.server = serverName;
        this.sendQueue = sendQueue;
        this.lastActivity = lastActivity;
        this.state = state;
    }

    /**
     * true when a session connection has been established, even if there is no existing socket connection. This is
     * independent of the property that will indicate a live TCP connection.
     * 
     * @return boolean true when the session is connected.
     */
    public boolean isLogicallyConnected() {
        return logicallyConnected;
    }

    /**
     * true, only when the TCP socket connection (i.e. the physical link) is still open.
     * 
     * @return boolean true when there is a TCP socket connection.
     */
    public boolean isPhysicallyConnected() {
        return physicallyConnected;
    }

    public String getServerName() {
        return server;
    }

    public int sendQueueSize() {
        return sendQueue;
    }

    /**
     * @return the time of the last network activity, in milliseconds
     */
    public long lastActivity() {
        return lastActivity;
    }

    /**
     * Gets the current Transport state. This indicates how far along the session establishment the TransportManager has
     * progressed.
     * 
     * @return the current TransportState
     */
    public TransportState getState() {
        return state;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("Socket Connection:").append(physicallyConnected);
        sb.append(" SessionConnected:").append(logicallyConnected);
        sb.append(" to server:").append(server);
        sb.append(" sendQueue:").append(sendQueue);
        sb.append(" state:").append(state);
        sb.append(" lastActivity:").append((System.currentTimeMillis() - lastActivity) / 1000).append(" sec ago");

        return sb.toString();
    }
}
