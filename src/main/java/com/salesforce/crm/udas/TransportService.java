/*
 * Runs the client side of a TCP transport as an Android service and turns start requests into
 * protocol actions. Each Operation stores its parameters as extras on an intent whose data URI
 * names the operation. onStartCommand matches that URI against a fixed list and calls the matching
 * operation's perform. Most operations first call startTransportIfNeeded, because startTransport
 * is what builds both transport and request. Incoming session packets go through
 * processTransportSessionData to the dispatcher, which holds the database, sync scheduler and edit
 * facade. One worker thread runs the async starts, log uploads and the final stop.
 */
package com.salesforce.crm.udas;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.SSConfig;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activation.IActivationStatus;
import com.salesforce.crm.datastore.AttachmentSObject;
import com.salesforce.crm.datastore.DataEditingFacade;
import com.salesforce.crm.datastore.DatabaseException;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.OAuthSettings;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.transport.ClientOption;
import com.salesforce.crm.transport.Encryption;
import com.salesforce.crm.transport.TcpTransport;
import com.salesforce.crm.transport.Transport;
import com.salesforce.crm.transport.TransportConfig;
import com.salesforce.crm.transport.TransportState;
import com.salesforce.crm.transport.TransportStatusImpl;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.AppVersion;
import com.salesforce.device.DeviceId;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sqlcipher.database.SQLiteException;

/**
 * The Transport Service.
 */
public class TransportService extends Service
    implements ITransportService, Transport.Application, TcpTransport.TcpConnectionEvent,
               SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Fallback host used by getServerFromPreferences when a server preference key holds no value.
     */
    public static final String DEFAULT_SERVER = "tp.mobile.salesforce.com";
    public static final String PREFS_SERVER_KEY = "server";
    public static final String PREFS_CUSTOM_SERVER_KEY = "custom_server";
    /**
     * Value of the server preference that sends the lookup on to PREFS_CUSTOM_SERVER_KEY.
     */
    private static final String PREFS_SERVER_KEY_CUSTOM_VALUE = "custom";

    protected static final Logger logger = AXMLog.getLogger(TransportService.class);

    /**
     * Compared in disconnected with the whole seconds since the last session activity; 45 * 60 =
     * 2700 seconds.
     */
    private static final int INACTIVITY_TIMEOUT = 45 * 60; // 45 minutes (in seconds)

    /**
     * Common interface for all supported service operations.
     *
     */
    public abstract static class Operation {
        /**
         * onStartCommand compares an incoming intent's data URI with this value to pick which
         * perform runs.
         */
        public final Uri uri;
        Operation(Uri uri) {
            this.uri = uri;
        }
        /**
         * Start a service to handle this operation.
         * 
         * @param ctx the context from which to call startService()
         * @param params parameters for the operation
         */
        public void sendServiceRequest(Context ctx, Object... params) {
            // The intent reaches onStartCommand through the system, so perform runs later and not
            // within this call.
            ctx.startService(getIntentForOperation(ctx, params));
        }

        /**
         * Creates an intent suitable for initiating this operation.
         * 
         * @param ctx a (non-null) context for the intent
         * @param params parameters for the operation
         * @return intent suitable for starting this operation
         */
        public Intent getIntentForOperation(Context ctx, Object... params) {
            // This is an explicit intent aimed at this service; only the data URI tells operations
            // apart.
            Intent s = new Intent(ctx, TransportService.class);
            s.setData(uri);
            // Subclasses turn the positional params into named extras. The base hook adds nothing,
            // so operations that don't override it ignore their params.
            setServiceIntentExtras(s, params);
            return s;
        }

        /** Allow operations to pre-process the params to startService */
        protected void setServiceIntentExtras(Intent s, Object... params) {
        }

        /**
         * Receives the intent built by getIntentForOperation, or any intent whose data equals uri,
         * and runs with the service that received it.
         */
        abstract void perform(Intent i, TransportService service);
    }

    public static Operation START = new Operation(Uri.parse("transport:///start")) {
        @Override void perform(Intent i, TransportService service) {
            // Queued on the worker thread with a null server, so startTransport takes the server
            // from activation status, passing the preference server to getServer.
            service.startTransportAsync(null);
        }
    };

    public static Operation REGISTER_USER = new Operation(Uri.parse("transport:///register")) {
        // Extra keys for the param order username, password and then an optional server.
        private static final String EXTRA_USERNAME = "username";
        private static final String EXTRA_PASSWORD = "password";
        private static final String EXTRA_TP_SERVER = "server";

        /**
         * Perform the REGISTER_USER action.
         *
         * Starts the transport if needed, restarts it when a server is
         * given, then loads username & password from the Intent and sends the
         * registration request.
         *
         * @param i an Intent created from getIntentForOperation, but still can be anything
         * @param service the service in whose thread context we should be called
         */
        @Override void perform(Intent i, TransportService service) {
            // Makes request exist before it is used below, even when no credentials follow.
            service.startTransportIfNeeded();
            String username = i.getStringExtra(EXTRA_USERNAME);
            String password = i.getStringExtra(EXTRA_PASSWORD);
            String server = i.getStringExtra(EXTRA_TP_SERVER);

            // startTransport stops the transport just started, rebuilds transport and request for
            // this host and saves the host in activation status so later null-server starts reuse
            // it.
            if (server != null)
                service.startTransport(server);
            // Both values must be non-empty, or nothing is sent and the status is left unchanged.
            // The status is recorded with the credentials before the request is sent.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                ActivationStatus.getInstance(service).setStatus(
                        IActivationStatus.Status.RegistrationInProgress,
                        username, password, null);
                service.request.sendRegisterUser(username, password);
            }
        }

        @Override protected void setServiceIntentExtras(Intent s, Object... params) {
            // params[0] and params[1] are cast to String, so fewer than two params or other types
            // throw here, in the caller's thread.
            s.putExtra(EXTRA_USERNAME, (String) params[0]);
            s.putExtra(EXTRA_PASSWORD, (String) params[1]);
            // A third param becomes the server extra. For example, (user, pw) sends no server,
            // while (user, pw, host) makes perform restart the transport against host.
            if (params.length >= 3) {
                s.putExtra(EXTRA_TP_SERVER, (String) params[2]);
            }
        }
    };

    public static Operation ACTIVATION = new Operation(Uri.parse("transport:///activate")) {
        @Override void perform(Intent i, TransportService service) {
            service.startTransportIfNeeded();
            ActivationStatus as = ActivationStatus.getInstance(service);

            // to be safe, wipe out the data before going through activation again
            service.dispatcher.dbManager.wipe();

            // The OAuth settings from local settings are copied into activation status after the
            // wipe. The status is then set to in progress before the activate request is sent.
            service.dispatcher.dbManager.getLocalSettings().copyOAuthSettings(as);
            as.setStatus(IActivationStatus.Status.ActivationInProgress);
            service.request.sendActivateUser();
        }
    };

    public static Operation ENABLE_BYTE_COUNT_BROADCASTS = new Operation(
            Uri.parse("transport:///enableByteCounts")) {
        @Override void perform(Intent i, TransportService service) {
            // Sets byteCount to 0, so later packets build a running total from zero; enabling
            // again resets the count.
            service.setByteCountBroadcast(true);
        }
    };
    public static Operation DISABLE_BYTE_COUNT_BROADCASTS = new Operation(
            Uri.parse("transport:///disableByteCounts")) {
        @Override void perform(Intent i, TransportService service) {
            // A null byteCount makes processTransportSessionData skip the byte-count broadcast.
            service.setByteCountBroadcast(false);
        }
    };

    public static Operation BROADCAST_CONNECTED_STATUS = new Operation(
            Uri.parse("transport:///sendConnectionStatus")) {
        @Override void perform(Intent i, TransportService service) {
            ITransportStatus s = service.getStatus();
            // getStatus gives a non-connected placeholder when no transport exists, so this
            // broadcasts false before the first start.
            service.sendConnectedBroadcast(s.isPhysicallyConnected());
        }
    };

    public static Operation REREGISTER_IF_NEEDED = new Operation(
            Uri.parse("transport:///reregisterIfNeeded")) {
        @Override void perform(Intent i, TransportService service) {
            service.startTransportIfNeeded();
            // Sends a reregister only if activation status flags it and request exists, which the
            // line above tries to ensure.
            service.reregisterIfNeeded();
        }
    };

    public static Operation WIPE_AND_RESET = new Operation(
            Uri.parse("transport:///wipeAndReset")) {
        private static final String EXTRA_RESTART_TRANSPORT = "restart_tp";

        @Override void perform(Intent i, TransportService service) {
            service.startTransportIfNeeded();
            // Unregister is sent only while the database can be opened. The wipe, the status reset
            // and the broadcast happen either way.
            if (service.dispatcher.dbManager.canOpenDatabase()) {
                service.request.sendUnregister();
            }
            service.dispatcher.dbManager.wipe();
            ActivationStatus.getInstance(service).setUnauthenticated();

            // Sent through LocalBroadcastManager, so only receivers in this process get
            // crm.DATA_ERASED.
            Intent bcast = new Intent("crm.DATA_ERASED");
            LocalBroadcastManager.getInstance(service).sendBroadcast(bcast);
            // Defaults to false. onSharedPreferenceChanged passes TRUE, so a server change ends in
            // a fresh start on the worker thread.
            boolean restart = i.getBooleanExtra(EXTRA_RESTART_TRANSPORT, false);
            if (restart) {
                service.startTransportAsync(null);
            }
        }

        @Override protected void setServiceIntentExtras(Intent s, Object... params) {
            // Only params[0] is read, and it must be a Boolean.
            if (params.length > 0) {
                s.putExtra(EXTRA_RESTART_TRANSPORT, ((Boolean) params[0]).booleanValue());
            }
        }
    };

    public static Operation SYNC = new Operation(Uri.parse("transport:///sync")) {
        private static final String EXTRA_FULL_SYNC = "full_sync";
        private static final String EXTRA_REQUEST_ID = "request_id";

        @Override void perform(Intent i, TransportService service) {
            // The sync is sent only when a transport exists or startTransport reports it started;
            // a refused start drops the request.
            if (service.startTransportIfNeeded()) {
                // Missing extras give a partial sync (false) and a null request id.
                boolean full = i.getBooleanExtra(EXTRA_FULL_SYNC, false);
                String requestId = i.getStringExtra(EXTRA_REQUEST_ID);
                service.request.sendSync(requestId, full, false);
            }
        }

        @Override protected void setServiceIntentExtras(Intent s, Object... params) {
            // params[0] is the full-sync flag and params[1] the request id; either one may be left
            // out.
            if (params.length > 0) {
                s.putExtra(EXTRA_FULL_SYNC, ((Boolean) params[0]).booleanValue());
            }
            if (params.length > 1) {
                s.putExtra(EXTRA_REQUEST_ID, (String) params[1]);
            }
        }
    };

    public static Operation SYNC_POLL = new Operation(Uri.parse("transport:///syncPoll")) {
        @Override void perform(Intent i, TransportService service) {
            service.startTransportIfNeeded();
            try {
                // Database errors from the poll are logged and this poll is skipped, so they never
                // reach onStartCommand.
                service.getSyncScheduler().poll();
            } catch (SQLiteException ex) {
                logger.log(Level.WARNING, "database error trying to trigger sync, skipping this sync poll check", ex);
            } catch (DatabaseException ex) {
                logger.log(Level.WARNING, "database error trying to trigger sync, skipping this sync poll check", ex);
            }
        }
    };

    public static Operation SEND_LOGS = new Operation(Uri.parse("transport:///sendLogs")) {
        private static final String EXTRA_MAX_LEN = "max_length";
        private static final String EXTRA_APP_LOG = "app_log";
        private static final String EXTRA_TPI_LOG = "tpi_log";

        // With zero or one param both logs are flagged. With more, only the listed LogTypes are
        // flagged: APPLICATION maps to the app log and any other type to the transport log. For
        // example, (5000) sends both logs, while (5000, APPLICATION) sends only the app log.
        @Override protected void setServiceIntentExtras(Intent s, Object... params) {
            if (params.length > 0) {
                // params[0] is the maximum length and must be an Integer.
                s.putExtra(EXTRA_MAX_LEN, (Integer) params[0]);
            }

            if (params.length <= 1) {
                s.putExtra(EXTRA_APP_LOG, true);
                s.putExtra(EXTRA_TPI_LOG, true);
            }
            for (int i = 1; i < params.length; ++i) {
                AXMLog.LogType t = (AXMLog.LogType) params[i];
                String extra =
                    (t == AXMLog.LogType.APPLICATION) ? EXTRA_APP_LOG : EXTRA_TPI_LOG;
                s.putExtra(extra, true);
            }
        }

        @Override void perform(Intent i, TransportService service) {
            service.startTransportIfNeeded();
            // A missing maximum length gives -1, which is passed to request.sendLog unchanged.
            int maxLen = i.getIntExtra(EXTRA_MAX_LEN, -1);
            // Each flagged log is queued as its own task on the worker thread by sendLog.
            if (i.getBooleanExtra(EXTRA_APP_LOG, false))
                service.sendLog(maxLen, AXMLog.LogType.APPLICATION);
            if (i.getBooleanExtra(EXTRA_TPI_LOG, false))
                service.sendLog(maxLen, AXMLog.LogType.TRANSPORT);

        }
    };

    public static SearchOperation SEARCH = new SearchOperation();
    public static final SoqlOperation QUERY = new SoqlOperation();

    /**
     * Dispatch table for onStartCommand, searched in order; the first operation whose uri matches
     * runs. An Operation not listed here is never performed, even if its intent is sent.
     */
    private final List<Operation> operations = Arrays.asList(
            START, REGISTER_USER, ACTIVATION, REREGISTER_IF_NEEDED,
            ENABLE_BYTE_COUNT_BROADCASTS, DISABLE_BYTE_COUNT_BROADCASTS,
            BROADCAST_CONNECTED_STATUS,
            WIPE_AND_RESET,
            SYNC, SYNC_POLL,
            SEARCH, QUERY,
            SEND_LOGS);

    /** Service binder that allows access to the service. */
    public class TransportServiceBinder extends Binder {
        /**
         * Gives bound clients the service itself, seen through ITransportService.
         */
        public ITransportService getService() {
            return TransportService.this;
        }
    }

    /** Single long-lived IO thread */
    protected ExecutorService workerExecutor;

    /** Handles commands from/to the server */
    protected TransportDispatcher dispatcher;

    /** Handles interaction with the server tier. */
    protected TcpTransport transport;

    /**
     * Rebuilt by each startTransport call around the new transport. It stays null until the first
     * build, so callers run startTransportIfNeeded before using it.
     */
    protected UdasRequest request;

    /** Binder exposed to clients. */
    private final TransportServiceBinder serviceBinder = new TransportServiceBinder();

    /** The server specified with the preferences, if any */
    protected String preferencesServer;

    /** When enabled, this will be a non-null value indicating # of bytes downloaded so far. */
    protected Long byteCount;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("TransportService starting : " + this);
        // Names the worker thread TransportService-N so it can be picked out in thread dumps.
        ThreadFactory tf = new ThreadFactoryBuilder().setNameFormat("TransportService-%d").build();
        // A single thread runs the tasks queued here (async starts, log sends, the stop in
        // onDestroy) one at a time, in the order they were queued.
        this.workerExecutor = Executors.newSingleThreadExecutor(tf);

        // The dispatcher is built once here and never replaced, so the database, sync-scheduler
        // and edit-facade getters rely on onCreate having run.
        this.dispatcher = new TransportDispatcher(this,
                ((CrmMobileApp) getApplication()).getPasscodeManager(), this);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Kept so that onSharedPreferenceChanged can tell a real server change from the same value
        // written again.
        preferencesServer = getServerFromPreferences(p);
        p.registerOnSharedPreferenceChangeListener(this);
    }

    private String getServerFromPreferences(SharedPreferences p) {
        // With server set to "custom", the host comes from custom_server. For example,
        // custom_server " myhost " yields "myhost"; with no custom_server set the default host is
        // used.
        String s = p.getString(PREFS_SERVER_KEY, DEFAULT_SERVER);
        if (s.equals(PREFS_SERVER_KEY_CUSTOM_VALUE)) {
            s = p.getString(PREFS_CUSTOM_SERVER_KEY, DEFAULT_SERVER);
        }
        // Trimmed so that surrounding whitespace neither reaches the transport config nor counts
        // as a change.
        return s.trim();
    }

    /**
     * Determine if the server preference is set to custom
     * @param prefValue - value retrieved from the shared preference onSharedPreferencesChanged listener
     * @return boolean - indicating if value passed in is the custom server setting value
     */
    public static boolean isCustomServerSetting(String prefValue) {
        // Calling equals on the constant makes a null prefValue return false instead of throwing.
        return PREFS_SERVER_KEY_CUSTOM_VALUE.equals(prefValue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);

        // transport.stop is queued behind any pending worker tasks, not run on the calling thread.
        if (transport != null) {
            this.workerExecutor.submit(new Runnable() {
                @Override public void run() {
                    transport.stop();
                }
            });
        }
        // dispatcher.onDestroy runs right away, possibly before the queued stop has run.
        if (dispatcher != null)
            dispatcher.onDestroy();
        // shutdown still runs the tasks already queued, including the stop above, but refuses new
        // ones.
        if (workerExecutor != null)
            workerExecutor.shutdown();
        logger.info("TransportService stopped");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        logger.info("preference changed for:" + key + " to value:" + p.getString(key, ""));
        // Only the two server keys matter. The effective server is worked out again, because a
        // change to either key can change it.
        if (PREFS_SERVER_KEY.equals(key) || PREFS_CUSTOM_SERVER_KEY.equals(key)) {
            String newServer = getServerFromPreferences(p);
            // An unchanged result does nothing. For example, if server becomes "custom" while
            // custom_server equals the default host in use, no wipe happens.
            if (!newServer.equals(preferencesServer)) {
                logger.info("server preference changed (from " + preferencesServer +
                        " to " + newServer + "), deleting data and reseting.");
                preferencesServer = newServer;
                // The field is updated first. The wipe then arrives later through onStartCommand
                // with the restart flag, not within this listener.
                WIPE_AND_RESET.sendServiceRequest(this, Boolean.TRUE);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info(this + ":Service command " + intent + " flags=" + flags + " startId=" + startId);
        // The data URI picks the operation; an intent whose URI matches none is logged and
        // ignored.
        Uri uri = intent.getData();
        for (Operation op : operations) {
            if (uri.equals(op.uri)) {
                op.perform(intent, this);
                break;
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean startTransportIfNeeded() {
        // Any existing transport counts as started, whether or not it is connected.
        if (transport != null)
            return true;
        return startTransport(null);
    }

    @Override public ITransportStatus getStatus() {
        // Without a transport this returns a new status with both flags false, empty text, zero
        // counts and TransportState.CLOSED.
        return (transport != null)
                ? transport.getStatus()
                : new TransportStatusImpl(false, false, "", 0, 0, TransportState.CLOSED);
    }

    /**
     * synchronized because it is called both from the thread that delivers onStartCommand and from
     * the worker thread through startTransportAsync.
     */
    private synchronized boolean startTransport(String server) {
        if (transport != null) {
            // Any running transport is stopped first. The field is reassigned only in the else
            // branch below.
            transport.stop();
        }

        ActivationStatus s = ActivationStatus.getInstance(this);
        boolean started = false;

        // An activated user whose database can't be opened yet gets nothing built, and false is
        // returned.
        if (s.getStatus() == IActivationStatus.Status.Activated &&
            !dispatcher.dbManager.canOpenDatabase()) {
            logger.info("Activated user but no passcode entered yet - not starting transport");
        } else {
            // A null server means the one kept in activation status, with the preference server
            // given to getServer. An explicit server is stored there instead.
            if (server == null)
                server = s.getServer(preferencesServer);
            else
                s.setServer(server);

            AppVersion version = AppVersion.getVersion(this);

            // A private app directory, passed to the transport config as its queue directory.
            File queueDir = this.getDir("session_queue", Context.MODE_PRIVATE);
            TransportConfig cfg = new TransportConfig(queueDir, server, DeviceId.getDeviceId(this), version.getName());
            this.transport = new TcpTransport(cfg, this, new AndroidNetworkStatusProvider(this));

            OAuthSettings settings = new OAuthSettings(dispatcher.dbManager);
            String secret = settings.getOAuthSecret();
            String decryptedSecret = Encryption.getDecryptedPassword(secret);
            // A non-null decryption that differs from the stored value means the secret was stored
            // encrypted. The token is then decrypted too, and both are pushed into activation
            // status and local settings before request is built.
            if (decryptedSecret != null && !decryptedSecret.equals(secret)) { // stored OAuth settings are encrypted
                logger.info("");
                logger.logp(Level.FINE, getClass().toString(), "startTransport",
                        "Oauth settings are encrypted. Decrypting and loading new oauth settings.");
                ActivationStatus status = ActivationStatus.getInstance(this);
                String token = Encryption.getDecryptedPassword(settings.getOAuthToken());
                status.setOAuthInfo(token, decryptedSecret,
                                    settings.getOAuthLogin(false), settings.getOAuthPage());
                dispatcher.dbManager.getLocalSettings().copyOAuthSettings(status);
            }

            // request is bound to the transport just created, so the two are always replaced
            // together. A fresh OAuthSettings is used so that it reads any values updated above.
            this.request = new UdasRequest(this.transport, s, new OAuthSettings(dispatcher.dbManager), version.getName(),
                    String.valueOf(version.getCode()),
                    ClientOption.PERIHPERALS, ClientOption.ATTACHMENTS, ClientOption.NEW_LINES,
                    ClientOption.EXPIRED_PASSWORD, ClientOption.CUSTOM_VIEW,
                    ClientOption.CUSTOM_URL_TABS, ClientOption.RELATED_LISTS,
                    ClientOption.SOBJECT_ICONS,
                    ClientOption.SEARCH_LAYOUTS, ClientOption.NAMED_TABS,
                    ClientOption.DISTRIBUTED, ClientOption.LARGE_TPDU);

            // The start result becomes the return value; a reregistration is still tried whatever
            // the result.
            started = transport.start(this);
            reregisterIfNeeded();
        }
        return started;
    }

    private void reregisterIfNeeded() {
        ActivationStatus s = ActivationStatus.getInstance(this);
        // The flag is cleared only after a send, so it stays set until a request exists to carry
        // the reregister.
        if ((s.isReregisterNeeded())&&(request != null)) {
            request.sendReregister();
            s.setReregisterNeeded(false);
        }
    }

    private void startTransportAsync(final String server) {
        // Queued on the single worker thread, so it runs in order with the other queued tasks and
        // not on the caller's thread.
        workerExecutor.execute(new Runnable() {
            @Override public void run() {  startTransport(server); }
        });
    }

    // TcpConnectionEvent interface methods
    @Override
    public void connected(TcpTransport t) {
        sendConnectedBroadcast(true);
    }

    @Override
    public void disconnected(TcpTransport t) {
        // Milliseconds are turned into whole seconds. Activity 3,000,000 ms ago gives 3000 s,
        // which is over 2700, so the service stops itself; 2,000,000 ms gives 2000 s and it keeps
        // running. The broadcast below is sent in both cases.
        long sinceLastActivity = (System.currentTimeMillis() - t.getLastSessionActivity()) / 1000;
        if (sinceLastActivity > INACTIVITY_TIMEOUT) {
            logger.info("Stopping TransportService due to inactivity");
            this.stopSelf();
        }
        sendConnectedBroadcast(false);
    }

    private void sendConnectedBroadcast(boolean isConnected) {
        Intent i = new Intent("crm.CONNECTION_STATUS_CHANGE");
        i.putExtra("crm.IS_CONNECTED", isConnected);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Idents of the last ten packets the dispatcher handled successfully, oldest first, used to
     * skip duplicates.
     */
    protected LinkedList<String> recentIdents = Lists.newLinkedList();

    @Override
    public boolean processTransportSessionData(
            String ident, DataInputStream sessionData, int originalPacketLength)
        throws Exception
    {
        logger.info("received sessionData with ident:" + ident + " of length " + originalPacketLength);
        boolean ok = false;

        // A repeated ident is reported as handled without reaching the dispatcher or the byte
        // count.
        if (recentIdents.contains(ident)) {
            logger.info("skipping sessionData with ident:" + ident + " because we've already processed it");
            ok = true;
        } else {
            // The byte count grows by the original packet length before processing, whether
            // processing succeeds or not.
            if (this.byteCount != null) broadcastByteCountUpdate(originalPacketLength);
            ok = dispatcher.processData(ident, sessionData, originalPacketLength);
            if (ok) {
                // Only successful idents are kept, so a failed packet is processed again if it
                // comes back. After the eleventh success the oldest ident is dropped, and a packet
                // with that ident would be processed again.
                recentIdents.add(ident);
                if (recentIdents.size() > 10)
                    recentIdents.removeFirst();
            }
        }

        return ok;
    }

    // ITransportService interface implementation methods

    @Override
    public DatabaseManager getDatabaseManager() {
        // All three getters below read dispatcher, which exists only after onCreate.
        return dispatcher.dbManager;
    }

    @Override
    public SSConfig getSSConfig() {
        return dispatcher.getSSConfig();
    }

    @Override
    public SyncScheduler getSyncScheduler() {
        return dispatcher.syncScheduler;
    }

    private void setByteCountBroadcast(boolean enabled) {
        // null means broadcasts are off; a non-null Long is the running total.
        this.byteCount = enabled ? Long.valueOf(0L) : null;
    }

    private void broadcastByteCountUpdate(int addition) {
        // Unboxes byteCount, so it only works while counting is on, which
        // processTransportSessionData checks before calling.
        this.byteCount += addition;
        Intent b = new Intent("crm.ACTIVATION_DATA_DOWNLOAD");
        // Sent as a Long extra holding the total so far, not the increment.
        b.putExtra("crm.BYTES", this.byteCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(b);
    }

    public static class SoqlOperation extends Operation {
        private static final String EXTRA_MAX_RECORDS = "maxRecords";
        private static final String EXTRA_QUERY_ID = "queryId";
        private static final String EXTRA_QUERY_SOQL = "soql";
        private static final String EXTRA_TABLE_NAME = "tableName";

        /**
         * Package-private; QUERY is the instance used by the dispatch table.
         */
        SoqlOperation() {
            super(Uri.parse("transport:///query"));
        }

        public void startSoqlQuery(Context ctx, String soql, String recordsTable, int maxRecords, long queryId) {
            // Autoboxing makes the params String, String, Integer and Long, in the order the casts
            // in setServiceIntentExtras expect.
            sendServiceRequest(ctx, soql, recordsTable, maxRecords, queryId);
        }

        @Override protected void setServiceIntentExtras(Intent s, Object... params) {
            s.putExtra(EXTRA_QUERY_SOQL, (String) params[0]);
            s.putExtra(EXTRA_TABLE_NAME, (String) params[1]);
            s.putExtra(EXTRA_MAX_RECORDS, (Integer) params[2]);
            // The query id is carried as its decimal String; for example, 42L becomes "42".
            s.putExtra(EXTRA_QUERY_ID, String.valueOf((Long) params[3]));
        }

        @Override void perform(Intent i, TransportService service) {
            service.startTransportIfNeeded();
            // maxRecords defaults to 100 when the extra is missing; "SSSearchResult" is passed as
            // a fixed argument after it.
            service.request.sendQuery(i.getStringExtra(EXTRA_QUERY_SOQL),
                    i.getStringExtra(EXTRA_TABLE_NAME),
                    i.getIntExtra(EXTRA_MAX_RECORDS, 100),
                    "SSSearchResult",
                    i.getStringExtra(EXTRA_QUERY_ID));
        }
    }

    public static class SearchOperation extends Operation {
        private static final String EXTRA_SEARCH_SOSL = "sosl";
        private static final String EXTRA_TABLE_NAME = "tableName";
        private static final String EXTRA_SEARCH_ID = "searchId";
        private SearchOperation() {
            super(Uri.parse("transport:///search"));
        }

        /**
         * Expects sosl, table name and search id, all Strings; fewer than three params throw.
         */
        @Override protected void setServiceIntentExtras(Intent s, Object... params) {
            s.putExtra(EXTRA_SEARCH_SOSL, (String) params[0]);
            s.putExtra(EXTRA_TABLE_NAME, (String) params[1]);
            s.putExtra(EXTRA_SEARCH_ID, (String) params[2]);
        }

        public void startSoslQuery(Context ctx, String sosl, String recordsTable, String searchId) {
            sendServiceRequest(ctx, sosl, recordsTable, searchId);
        }

        @Override void perform(Intent i, TransportService service) {
            service.startTransportIfNeeded();
            // Uses the same fixed "SSSearchResult" argument as the query operation.
            service.request.sendSearch(i.getStringExtra(EXTRA_SEARCH_SOSL),
                    i.getStringExtra(EXTRA_TABLE_NAME),
                    "SSSearchResult",
                    i.getStringExtra(EXTRA_SEARCH_ID));
        }
    }

    private void sendLog(final int maxLength, final AXMLog.LogType type) {
        // Kept because inside the anonymous Runnable, this refers to the Runnable and not the
        // service.
        final TransportService service = this;
        // Reading and sending both happen on the worker thread. An IOException while reading is
        // logged and dropped, so the caller never learns of it.
        this.workerExecutor.submit(new Runnable() {
            @Override public void run() {
                try {
                    AXMLog.LogContents log = AXMLog.getLogContents(service, type);
                    // request is read when the task runs, so the log goes through whichever
                    // request is current at that moment.
                    request.sendLog(maxLength, log);
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "unable to read logs to send to server", ex);
                    // eat the exception
                }
            }
        });
    }

    @Override
    public void markRecord(String addRecordId, String removeRecordId) {
        // These calls run on the caller's thread. The mark uses the fixed values "SDIgnore" and
        // "1".
        startTransportIfNeeded();
        request.sendMarkRecord(addRecordId, removeRecordId, "SDIgnore", "1");
    }

    @Override
    public void forgetMarkedRecords() {
        startTransportIfNeeded();
        // Uses the same fixed "SDIgnore" and "1" values as markRecord.
        request.sendForgetMarkedRecords("SDIgnore","1");
    }

    @Override
    public DataEditingFacade getEditFacade() {
        return this.dispatcher.dataEditingFacade;  // already initialized in OnCreate()
    }

    @Override
    public void sendRecord(String tableName, Record r, String assignmentRuleId,
                           String resultDb, String resultId) {
        // Starts the transport on the caller's thread if none exists, then hands the record to
        // request.
        startTransportIfNeeded();
        request.sendRecord(tableName, r, assignmentRuleId, resultDb, resultId);
    }

    @Override
    public void sendReportUsage(CursorHelper usageEvents, String resultDb, String resultId) {
        // Like sendRecord, this makes sure request exists before passing the usage events to it.
        startTransportIfNeeded();
        request.sendReportUsage(usageEvents, resultDb, resultId);
    }

    @Override
    public void sendCreateAttachment(AttachmentSObject row, String resultDb, String resultId)
        throws IOException
    {
        // IOException from building the attachment request is passed back to the caller.
        startTransportIfNeeded();
        request.sendCreateAttachment(row, resultDb, resultId);
    }
}
