/*
 * Immutable holder of transport settings passed to the transport constructor, which reads the
 * location and device address from it.
 */
package com.salesforce.crm.transport;

import java.io.File;

public class TransportConfig {
    private final File queueDirectory;
    /**
     * Read as "host" or "host:port" by TcpTransport.
     */
    private final String location;
    private final String deviceAddress;
    private final String version;

    public TransportConfig(File queueDirectory, String location, String deviceAddress,
            String version) {
        this.location = location;
        this.queueDirectory = queueDirectory;
        this.deviceAddress = deviceAddress;
        this.version = version;
    }

    public final File getQueueDirectory() {
        return queueDirectory;
    }

    public final String getLocation() {
        return location;
    }

    public final String getDeviceAddress() {
        return deviceAddress;
    }

    public String getVersion() {
		return version;
	}
}
