/*
 * Binds to the local TransportService and, once the binding completes, unwraps the in-process
 * binder, asks the service to start its transport if needed, and hands the service to the
 * listener. The connected flag lets disconnect skip unbindService when nothing is bound or the
 * system has already reported the link as dropped, so connect and disconnect should be called in
 * pairs on the same context.
 */
package com.salesforce.crm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.TransportService;

public class TransportServiceConnector implements ServiceConnection {

    public interface Listener {
        public void onTransportServiceAvailable(ITransportService ts);
        public void onTransportServiceDisconnected();
    }

    private final Listener listener;

    private boolean connected;

    public TransportServiceConnector(Listener listener) {
        this.listener = listener;
    }

    public void connect(Context ctx) {
        Intent serviceIntent = new Intent(ctx, TransportService.class);
        ctx.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        connected = true;
    }

    public void disconnect(Context ctx) {
        if (connected) {
            ctx.unbindService(this);
            connected = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the service returns its own TransportServiceBinder, which needs the
        // service to run in this process.
        TransportService.TransportServiceBinder binder = (TransportService.TransportServiceBinder) service;

        ITransportService ts = binder.getService();
        ts.startTransportIfNeeded();
        listener.onTransportServiceAvailable(ts);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        listener.onTransportServiceDisconnected();
        // Cleared after the system reports the drop, so a later disconnect skips unbindService.
        connected = false;
    }
}
