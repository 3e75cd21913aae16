/*
 * Records app usage events (logins, logouts, sessions and syncs) as rows in a local database table
 * and sends them in batches through the transport service. An inner broadcast receiver either
 * buffers each event or hands it to a single-thread executor. Events are buffered while the
 * database can't be opened or the app isn't activated. Handlers therefore run one at a time in
 * arrival order, and syncStartedAt and sessionActive are only touched from that executor thread.
 * Rows are tagged with a request id when sent. processRecord later deletes them on success, or
 * clears the tag so a later flush sends them again.
 */
package com.salesforce.crm.udas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.google.common.collect.Lists;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activation.IActivationStatus;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Filters;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

class UsageTracker extends TableNameHandler {
    private static final String UDAS_TABLE_NAME = "SDUsageEvent";
    /**
     * 20 minutes in milliseconds (20*60*1000 = 1,200,000). Idle time longer than this closes a
     * session. A new start within this long after a closed session's end reopens that session.
     */
    private static final long SESSION_IDLE_TIME = 20*60*1000;
    /**
     * Number of untagged rows (null requestId) at which trackEvent triggers a flush. Open Session
     * rows count toward it even though flush leaves them out.
     */
    private static final int FLUSH_THRESHOLD = 20;
    private static final Logger logger = AXMLog.getLogger(UsageTracker.class);

    private enum EventType { Login, Logout, Session, Sync }

    private final DatabaseManager mgr;
    private final ITransportService transport;
    private final LocalBroadcastManager lbm;
    /**
     * Single-thread executor, so all database work and session state changes run here in
     * submission order. onDestroy shuts it down.
     */
    private ExecutorService exec;
    /**
     * Static, so disabling affects every instance in the process. Nothing here clears it again,
     * and once it is set dispatch drops all later events.
     */
    private static AtomicBoolean disabled = new AtomicBoolean(false);

    /**
     * Start time of the sync in progress, or 0 when there is none. A SYNC_COMPLETED with no
     * matching start therefore records nothing.
     */
    private long syncStartedAt;
    /**
     * True while a session is considered running. Idle updates can only close the latest Session
     * row while this is set.
     */
    private boolean sessionActive;

    UsageTracker(DatabaseManager mgr, ITransportService transport) {
        super(UDAS_TABLE_NAME);
        this.mgr = mgr;
        this.transport = transport;
        lbm = LocalBroadcastManager.getInstance(mgr.getContext());
        exec = Executors.newSingleThreadExecutor();
        // Broadcasts are received from construction on, so onDestroy must be called to unregister
        // and stop the executor.
        register();
    }

    void onDestroy() {
        unregister();
        exec.shutdown();
    }

    private void register() {
        final IntentFilter f = Filters.filterWithActions("crm.APP_LOCKED", "crm.APP_UNLOCKED", "crm.SYNC_STARTED",
            "crm.SYNC_COMPLETED", "crm.ACTIVATION_STATUS_CHANGE", "crm.IDLE", "crm.SEND_USAGE_REPORT",
            "crm.DISABLE_USAGE_TRACKER");
        // Actions are matched by name again in onReceive and dispatch. An action registered here
        // without a branch in dispatch is ignored.
        lbm.registerReceiver(rec, f);
    }

    private void unregister() {
        lbm.unregisterReceiver(rec);
    }

    private final BroadcastReceiver rec = new BroadcastReceiver() {
        // Events held with their receive time while the database is unavailable or the app isn't
        // activated. They are replayed in order before the next dispatchable event, so their
        // recorded timestamps are the times they arrived.
        private List<Pair<Intent,Long>> pendingEvents = Lists.newArrayList();
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Always check the DISABLE_USAGE_TRACKER intent
            if (intent.getAction().equals("crm.DISABLE_USAGE_TRACKER")){
                // Handled directly rather than through the executor, so it takes effect even while
                // events are being buffered, and it discards anything already buffered.
                onDisable(System.currentTimeMillis());
            }
            else if (mgr.canOpenDatabase() && isActivated()) {
                // Drain any pending events we accumulated while DB was unavailable
                if (!pendingEvents.isEmpty()) {
                    logger.info("draining pendingEvents (num=" + pendingEvents.size() + ")");
                    for (Pair<Intent,Long> pe : pendingEvents) {
                        // Pending events are submitted before the current one, so their handlers
                        // run first and in arrival order.
                        dispatch(pe.first, pe.second);
                    }
                    pendingEvents.clear();
                }
                dispatch(intent, System.currentTimeMillis());
            }
            else if (!intent.getAction().equals("crm.APP_LOCKED")) {
                pendingEvents.add(Pair.create(intent, System.currentTimeMillis()));
            }
        }

        private boolean isActivated() {
            return ActivationStatus.getInstance(mgr.getContext()).getStatus() == IActivationStatus.Status.Activated;
        }

        private void dispatch(final Intent intent, final long when) {
            // Checked at dispatch time, so buffered events drained after disabling are dropped
            // too.
            if(!disabled.get()) {
                exec.execute(new Runnable() {
                    @Override public void run() {
                        final String action = intent.getAction();
                        if (action.equals("crm.IDLE")) {
                            // A missing extra counts as 0 seconds idle, which never closes a
                            // session.
                            onIdleAmountUpdate(intent.getLongExtra("crm.SECONDS_IDLE", 0), when);
                        } else if (action.equals("crm.APP_LOCKED")) {
                            onAppLocked(when);
                        } else if (action.equals("crm.APP_UNLOCKED")) {
                            onAppUnlocked(when);
                        } else if (action.equals("crm.SYNC_STARTED")) {
                            onSyncStarted(when);
                        } else if (action.equals("crm.SYNC_COMPLETED")) {
                            onSyncCompleted(when);
                        } else if (action.equals("crm.ACTIVATION_STATUS_CHANGE")) {
                            onActivationChange(when);
                        } else if (action.equals("crm.SEND_USAGE_REPORT")) {
                            onRequestSendUsage(when);
                        } else if (action.equals("crm.DISABLE_USAGE_TRACKER")) {
                            onDisable(when);
                        }
                    }
                });
            }
        }

        private void onDisable(long when){
            disabled.set(true);
            pendingEvents.clear();
            logger.info("Disabling UsageTracker");
        }
    };

    private void onAppLocked(long when) {
        // trackEvent deduplicates Logout rows, so a second lock in a row records nothing.
        trackEvent(EventType.Logout, when, null);
    }

    private void onAppUnlocked(long when) {
        trackEvent(EventType.Login, when, null);
        // Login is always recorded. A session is only started or resumed when the latest Session
        // row already has a length; a still open one (e.g. after a process restart) is tracked
        // again, so that idle time can close it.
        if (!isSessionOpen()) {
            resumeOrStartSession(when);
        } else {
            sessionActive = true;
        }
    }

    private void onSyncStarted(long when) {
        // A later start overwrites an earlier one that was never completed.
        syncStartedAt = when;
    }

    private void onSyncCompleted(long when) {
        if (syncStartedAt != 0) {
            // Rounds to the nearest second. A start at 1,000 ms and completion at 3,700 ms give
            // (2,700+500)/1000 = 3. Math.abs keeps a completion stamped before its start
            // non-negative.
            final long durationInSeconds = Math.abs((when - syncStartedAt + 500)/1000);
            // The row is stamped with the sync's start time, not its completion, and the duration
            // goes into the sessionLength column.
            trackEvent(EventType.Sync, syncStartedAt, durationInSeconds);
            // Reset so a repeated SYNC_COMPLETED is not recorded twice.
            syncStartedAt = 0;
        }
    }

    private void onActivationChange(long when) {
        if (ActivationStatus.getInstance(mgr.getContext()).getStatus() == IActivationStatus.Status.Activated) {
            // Activation records a Login but starts no session; sessions only start on
            // APP_UNLOCKED.
            trackEvent(EventType.Login, when, null);
        }
    }

    private void onIdleAmountUpdate(long numSecondsIdle, long when) {
        // For example, 1,500 seconds idle is 1,500,000 ms > 1,200,000, which closes the session.
        // Exactly 1,200 seconds does not.
        if (sessionActive && numSecondsIdle*1000 > SESSION_IDLE_TIME) {
            EventInfo ei = getLastEventInfo(EventType.Session);
            if (ei != null && ei.isSessionOpen()) {
                // The end is backdated by the idle threshold, not by the reported idle amount. A
                // session started at 10,000,000 with an update at 12,400,000 ends at 11,200,000,
                // giving (1,200,000+500)/1000 = 1200 seconds.
                long sessionEnd = when - SESSION_IDLE_TIME;
                final long duration = (sessionEnd - ei.start + 500)/1000; //(in seconds)
                setSessionLength(ei, duration);
                // Further idle updates then do nothing until an unlock sets this again.
                sessionActive = false;
            }
        }
    }

    private void onRequestSendUsage(long when) {
        // Tags and sends all complete rows regardless of the threshold.
        flush();
    }

    private EventInfo getLastEventInfo(EventType ofType) {
        EventInfo info = null;
        final String sel = "select usageid, type, timestamp, sessionLength from _usageTracker";
        // A null type selects the latest event of any type; trackEvent uses that to find the
        // previous event.
        final String where = ofType == null ? "" : (" where type='"+ofType.name()+"'");
        // Only the newest row by timestamp is read.
        final String order = " order by timestamp desc limit 1";
        CursorHelper c = mgr.getDataDb().query(sel + where + order);
        try {
            if (c.moveToNext()) {
                final int id = c.getInt("usageid");
                // valueOf throws IllegalArgumentException for a stored type string that isn't an
                // EventType name.
                final EventType e = EventType.valueOf(c.getString("type"));
                final long st = c.getLong("timestamp");
                // A null sessionLength marks an open session, or an event with no duration such as
                // Login.
                final Long d = c.isNull("sessionLength") ? null : c.getLong("sessionLength");
                return new EventInfo(id, e, st, d);
            }
        } finally {
            c.close();
        }
        // Reached only when no row matched, so info is still null.
        return info;
    }

    private void trackEvent(EventType e, long timestamp, Long sessionLength) {
        assert e != null;
        assert timestamp > 0;
        if (e == EventType.Logout) {
            // Logout is skipped when the most recent event of any type is already a Logout.
            // Repeated locks without an unlock in between therefore produce one row.
            EventInfo lastEvent = getLastEventInfo(null);
            if (lastEvent != null && lastEvent.event == EventType.Logout) {
                logger.fine("not logging Logout because previous event was Logout as well");
                return;
            }
        }
        // requestId stays null here, which marks the row as not yet sent.
        mgr.getDataDb().execSQL("INSERT INTO _usageTracker (type, timestamp, sessionLength) values(?,?,?)", e.name(), timestamp, sessionLength);
        logger.fine("recorded event "+e+" at "+timestamp + " with duration "+sessionLength);
        // Every insert can trigger a send, so trackEvent may end up calling the transport.
        flushIfNeeded();
    }

    private void flushIfNeeded() {
        if (QueryHelper.countQuery(mgr.getDataDb(), 0, "select count(*) from _usageTracker where requestId IS NULL") >= FLUSH_THRESHOLD) {
            flush();
        }
    }

    private void flush() {
        // The current time in milliseconds is the request id. processRecord later matches it
        // against the record id.
        final String requestId = String.valueOf(System.currentTimeMillis());
        final CursorHelper reportRows = createUsageReport(requestId);
        try {
            // Nothing is sent when no row qualified.
            if (reportRows.getCount() > 0) {
                transport.sendReportUsage(reportRows, UDAS_TABLE_NAME, requestId);
            }
        } finally {
            reportRows.close();
        }
    }

    private void deleteItemsWithRequestId(String requestId) {
        mgr.getDataDb().execSQL("DELETE FROM _usageTracker WHERE requestId=?", requestId);
    }

    private void resetItemsWithRequestId(String requestId) {
        mgr.getDataDb().execSQL("UPDATE _usageTracker SET requestId=NULL where requestId=?", requestId);
        
    }

    @Override
    protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
        // On success the rows sent with our request id can be deleted. Otherwise the request id is
        // reset to null so the same rows get re-queued in the next round.
        if (r.isResultCodeSuccess()) {
            deleteItemsWithRequestId(r.getId());
        } else {
            logger.warning("ReportUsage failed with resultCode "+r.getResultCode());
            resetItemsWithRequestId(r.getId());
        }
        logger.info("ReportUsage operation complete.");
        return true;
    }
    
    private CursorHelper createUsageReport(String requestId) {
        final String sql = "UPDATE _usageTracker SET requestId=? "
        +"where requestId IS NULL AND NOT (type=? AND sessionLength is NULL);";
        mgr.getDataDb().execSQL(sql, requestId, EventType.Session.name());
        // Rows are sent oldest first.
        return mgr.getDataDb().query("select type, timestamp, sessionLength from _usageTracker where requestId=? order by timestamp", requestId);
    }

    private boolean isSessionOpen() {
        EventInfo ei = getLastEventInfo(EventType.Session);
        return ei != null && ei.isSessionOpen();
    }

    private void resumeOrStartSession(long start) {
        EventInfo last = getLastEventInfo(EventType.Session);
        // A new Session row is started when there is no previous session, or the last one lacks a
        // usable id, start or length.
        if (last == null || last.id <= 0 || last.start <= 0 || last.duration == null) {
            trackEvent(EventType.Session, start, null); // start new session from scratch
        }
        else {
            if (start > last.start) {
                // Example: a last session starting at 1,000,000 ms with a length of 600 s ends at
                // 1,600,000. A start at 2,500,000 is within 1,200,000 of that end, so the old
                // session is reopened. A start at 2,900,000 inserts a new row instead.
                if (start > last.getEventEnd() + SESSION_IDLE_TIME) {
                    trackEvent(EventType.Session, start, null); // start new session from scratch
                } else {
                    setSessionLength(last, null); // re-open existing session by wiping out the length
                }
            } else {
                trackEvent(EventType.Session, start, null); // start new session from scratch in the past
            }
        }
        // Set on every path, whether the session was reopened or newly inserted.
        sessionActive = true;
    }

    private void setSessionLength(EventInfo event, Long durationInSeconds) {
        // Passing null reopens the session; a number closes it with that many seconds.
        mgr.getDataDb().execSQL("UPDATE _usageTracker set sessionLength=? WHERE usageid=?", durationInSeconds, event.id);
        logger.fine("set duration to " + durationInSeconds+" for usageEvent "+event.id);
    }

    /**
     * One row read back from the table: row id, type, start timestamp in milliseconds and length
     * in seconds (null when there is none).
     */
    private static class EventInfo {
        final int id;
        final EventType event;
        final long start;
        final Long duration;

        EventInfo(int id, EventType e, long start, Long duration) {
            this.id = id;
            this.event = e;
            this.start = start;
            this.duration = duration;
        }

        long getEventEnd() {
            assert duration != null;
            // Converts seconds back to milliseconds. Only valid when duration is set.
            return start + (duration * 1000);
        }

        /**
         * A row counts as an open session when it has a positive start and no length. The type
         * isn't checked, so callers pass Session rows.
         */
        boolean isSessionOpen() { return start > 0 && duration == null; }
    }
}
