package com.salesforce.crm.udas;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activation.IActivationStatus;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.shared.util.ActivityEventsObservable;
import com.salesforce.crm.shared.util.TestAccessible;

public class SyncScheduler extends BaseTableHandler {
	/**
	 * 24 hours in milliseconds
	 */
	private static final long FULL_SYNC_INTERVAL = 86400000L;
	@TestAccessible
	private static final int DEFAULT_POLL_INTERVAL_MINS = 20;
	@TestAccessible
	private static final int MAX_POLL_INTERVAL_MINS = 480;
	
	private final Context context;
	private final DatabaseManager dbMgr;
	private static final int MAX_SCHEDULER_LOG_ROWS = 10; //10 is plenty
	
	protected SyncScheduler(Context ctx, DatabaseManager dbMgr) {
		// The application context is held so this long-lived handler does not keep an Activity
		// alive.
		this.context = ctx.getApplicationContext();
		this.dbMgr = dbMgr;
	}
	
	
	/**
	 * When was the last time we requested a sync (any type of sync, doesn't mean it finished)?  
	 * @return The time stamp in milliseconds, 0 if no sync has been requested, or null if the database can't be opened.  
	 */
	public Long getWhenLastSyncRequested() {
		return getLastSyncRequested(false);
	}
	
	/**
	 * When was the last time a sync finished (any type of sync, regardless of whether it succeeded)?  
	 * @return The time stamp in milliseconds, 0 if we have no record of a sync finishing, or null if the database can't be opened. 
	 */
	public Long getWhenLastSyncCompleted() {
		return getLastSyncCompleted(false);
	}
	
	/**
	 * When was the last time we requested a full sync?  
	 * @return The time stamp in milliseconds, 0 if we have no record of having requested a full sync, or null if the database can't be opened.
	 */
	public Long getWhenLastFullSyncRequested() {
		return getLastSyncRequested(true);
	}
	
    /**
     * When was the last time a full sync finished (whether or not it succeeded)?
     * @return The time stamp in milliseconds, 0 if we have no record of a full sync ever finishing, or null if the database can't be opened. 
     */
    public Long getWhenLastFullSyncCompleted() {
    	return getLastSyncCompleted(true);
    }
	
    /**
     * Get the last result code from pushing or pulling data from ServerSwitch.  0 means success; any non-0 value means failure.  
     * @return The ServerSwitch result code (0 means success).  
     */
    public int getLastSyncReturnCode() {
    	// Ordering by completedTimestamp DESC puts pending (null) rows last. With no rows the
    	// default 0 is returned, which reads as success.
    	return (int) QueryHelper.countQuery(dbMgr.getDataDb(), 0L, "select result from _Scheduler order by completedTimestamp desc limit 1");
    }
    
    public boolean isSyncPending() {
    	return QueryHelper.countQuery(dbMgr.getDataDb(), 0L, "select count(*) from _Scheduler where completedTimestamp is null") > 0;
    }
    
	/**
	 * Request an incremental sync 
	 */
	public void sync() {
		sync(false);
	}
	
	/**
	 * Request a full sync.  
	 */
	public void fullSync() {
		sync(true);
	}
	
	/**
	 * Called from the data sync polling timer to see if we are due for a sync based on the current configured poll interval.  
	 */
	public void poll() {
		if (canSync()) {
			Long lastSync = getWhenLastSyncCompleted();
			long currTime = System.currentTimeMillis();
			int interval = getSyncIntervalMins(lastSync);
			
			// This runs only after canSync(), so the completed timestamp is non-null before it is
			// unboxed. 60 * 1000L makes the product a long; at the 480-minute cap the window is
			// 28,800,000 ms. With no completed sync, lastSync is 0 and the poll always proceeds.
			if (lastSync + (interval * 60 * 1000L) > currTime) {
				logger.fine("Sklipping poll because last sync was recent");
				ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.SyncIgnored, "SyncScheduler.poll()");
				return;
			}
			
			// Time to actually do the sync  
			sync();
		}
	}
	
	protected void updateSyncInterval() {
		// Check the timestamp of the last sync. If there was new user activity between the last sync and now, then reset
		// the sync interval to the default poll interval -- if not, then back off by doubling the current interval,
		// up to the maximum poll interval.   
		long lastSync = getWhenLastSyncCompleted();
		int currInterval = getSyncIntervalMins(lastSync);
		long lastActivity = dbMgr.getPasscodeManager().getLastUserActivity();
		// The back-off doubles from 20 to 40, 80, 160 and 320 minutes, then clips 640 to 480.
		// Within this class this runs only from initiateSync, after sync() has checked canSync(),
		// so the unboxed timestamp is non-null.
		if (lastSync > lastActivity) {
			// Double the interval because there has been no user activity since the last sync
			int newInterval = Math.min(currInterval * 2, MAX_POLL_INTERVAL_MINS);
			dbMgr.getLocalSettings().setSyncInterval(newInterval);
			logger.info("no new user activity, backing-off sync interval to " + newInterval + " minutes");
		} else {
			dbMgr.getLocalSettings().setSyncInterval(DEFAULT_POLL_INTERVAL_MINS);
			logger.info("user activity since last sync, reseting sync interval to " + DEFAULT_POLL_INTERVAL_MINS + " minutes (from " + currInterval + " minutes)");
		}
	}
	
	protected int getSyncIntervalMins(long lastSync) {
		int interval;
		// Check for user activity since last sync
		long lastActivity = dbMgr.getPasscodeManager().getLastUserActivity();
		// User activity after the last sync forces the 20-minute default. Otherwise the stored,
		// possibly backed-off, value is used.
		if (lastActivity <= lastSync) {
			interval = dbMgr.getLocalSettings().getSyncInterval(DEFAULT_POLL_INTERVAL_MINS);
		} else {
			// Otherwise use the default sync interval
			interval = DEFAULT_POLL_INTERVAL_MINS;
		}
		return interval;
	}
	
	@Override
	protected boolean canHandleTable(Table t) {
		return t.getName().equals("ActivateUser") || t.getName().equals("SDScheduler");
	}

	@Override
	protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
        long now = System.currentTimeMillis();
        boolean isActivate = t.getName().equals("ActivateUser");
        if (isActivate) {
            switch (r.getStatusCode()) {
                case IN_PROGRESS:
                    // record a new full sync request for the activation
                    dbMgr.getDataDb().execSQL("INSERT OR REPLACE INTO _Scheduler (requestTimestamp,full) values(?,1)", now);
                    break;
                case COMPLETE: {
                    // mark the last requested full sync as complete, but only once the user is activated
                    // or the data download is in progress
                    long requestId = getWhenLastFullSyncRequested();
                    IActivationStatus.Status activationStatus = ActivationStatus.getInstance(context).getStatus();
                    if (activationStatus == IActivationStatus.Status.Activated || activationStatus == IActivationStatus.Status.DataDownloadInProgress) {
                        // The activation row is found by its requestTimestamp, so only the most
                        // recent full-sync request is completed. In any other status the row stays
                        // pending and blocks sync() through isSyncPending().
                        dbMgr.getDataDb().execSQL("UPDATE _Scheduler set completedTimestamp=?, result=? where requestTimestamp=?",
                                now, r.getResultCode(), requestId);
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            int result = r.getResultCode();
            if (result == Record.RESULT_CODE_ERR_MIGRATION ||
            	result == Record.RESULT_CODE_ERR_NOT_CONFIGURED ||
            	result == Record.RESULT_CODE_ERR_NOT_MOBILIZED) {
            	// A redirect error code coming back from the push-to-serverswitch message means the device
            	// has to be wiped and reset.
            	logger.info("redirect error code detected, deativating the device (resultCode=" + result + ")");
            	TransportService.WIPE_AND_RESET.sendServiceRequest(context);
            	// This returns before the _Scheduler row is completed or the log is trimmed. That
            	// request row keeps a null completedTimestamp, so isSyncPending() stays true.
            	return true;
            } else {
		        // we requested that the ServerSwitch data sync occur, mark it as complete
		        // along with its result code
		        String sql = "UPDATE _Scheduler set completedTimestamp=?, result=? where request=?";
		        // r.getId() is matched against the request column; initiateSync sends the inserted
		        // row id as the request identifier.
		        dbMgr.getDataDb().execSQL(sql, now, result, r.getId());
	            // broadcast for anyone who cares about polling for new notifications and updating their stuff
	            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("crm.SYNC_COMPLETED"));
            }
        }
		trimDbLength();
        // ActivateUser records report false and SDScheduler records report true.
        return !isActivate;
	}
	
	
	/*
	 * HELPERS
	 */
	private boolean canSync() {
		return dbMgr.canOpenDatabase();
	}
	
	private void sync(boolean requestFull) {
		// The checks run in this order, and each skip emits SyncIgnored. Any incomplete request
		// row, including one from activation, blocks a new sync.
		if (isSyncPending()) {
			logger.info("skipping sync because sync is already running");
			ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.SyncIgnored, "SyncScheduler.sync()");
			return;
		}
		// If we are not in a state that can successfully sync then fail and ignore.
		IActivationStatus.Status status = ActivationStatus.getInstance(context).getStatus();
		if (status != IActivationStatus.Status.Activated) {
			logger.info("skipping sync because user is not activated (status=" + status + ")");
			ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.SyncIgnored, "SyncScheduler.sync()");
			return;
		} else if (dbMgr.getEditStatusManager().hasPendingEdits()) {
			logger.info("skipping sync because there are pending edits");
			ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.SyncIgnored, "SyncScheduler.sync()");
			return;
		} else if (!canSync()) {
			logger.info("skipping sync because can't open the database yet");
			ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.SyncIgnored, "SyncScheduler.sync()");
			return;
		}
		// This is reached only after canSync(), so fullSyncNeeded() sees a non-null timestamp.
		boolean requestFullSync = requestFull || fullSyncNeeded();
		
		initiateSync(requestFullSync);
		ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.SyncInitiated, "SyncScheduler.sync()");
		if (requestFullSync) {
			ActivityEventsObservable.get().notifyEvent(ActivityEventsObservable.EventType.FullSyncInitiated, "SyncScheduler.sync()");
		}
	}

	/**
	 * Do we need to do a full sync?  A full sync should be done after the specified interval since the last full sync or if we have never had a full sync.  
	 * @return Whether to request a full or incremental sync.
	 */
	private boolean fullSyncNeeded() {
		Long lastFullSync = getWhenLastFullSyncCompleted();
		long currTime = System.currentTimeMillis();
		// The interval is measured from the last completed full sync, failed or not. With none
		// recorded the timestamp is 0, so a full sync is requested. After one at time T, the next
		// is due once now exceeds T + 86,400,000.
		return currTime > lastFullSync + FULL_SYNC_INTERVAL;
	}
	
	private void initiateSync(boolean requestFullSync) {
		logger.info("starting " + (requestFullSync ? "full" : "incremental") + " sync");
        ContentValues cv = new ContentValues();
        cv.put("requestTimestamp", System.currentTimeMillis());
        cv.put("full", requestFullSync? 1: 0);
        // insertOrThrow throws on failure, so no transport request or broadcast goes out without a
        // row. The new row id becomes the request id sent to the transport.
        long requestId = dbMgr.getDataDb().insertOrThrow("_Scheduler", null, cv);
        // This runs after the insert, but the interval is based on the previous completed sync
        // because the new row has no completedTimestamp yet.
        updateSyncInterval();
        
        TransportService.SYNC.sendServiceRequest(context, requestFullSync, String.valueOf(requestId));
        
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(new Intent("crm.SYNC_STARTED"));
        if (requestFullSync) {
            // Full syncs also send in the usage report.
            lbm.sendBroadcast(new Intent("crm.SEND_USAGE_REPORT"));
        }
	}
	

	/**
	 * When did the last sync of the specified type finish, regardless of whether it succeeded? 
	 * @param fullSync Whether to find the last finished full sync vs. any sync.  
	 * @return A time stamp corresponding to when this type of sync finished, 0 if this type of sync has never finished, null if the database can't be opened.
	 */
	private Long getLastSyncCompleted(boolean fullSync) {
		Long lastTimestamp = null;
		// If the scheduler table doesn't exist in the database yet then just stick with null for timestamps.
		// It's easier than ignoring and detecting all of the times we try to access the database before due
		// to bad timing.  
		if (dbMgr.canOpenDatabase()) {
			// "completedTimestamp > 0" excludes pending rows. Only a fixed literal is spliced into
			// the SQL.
			String sql = String.format("SELECT completedTimestamp FROM _Scheduler where completedTimestamp > 0 %s ORDER BY completedTimestamp DESC LIMIT 1", (fullSync ? "AND full=1" : ""));
			lastTimestamp = QueryHelper.countQuery(dbMgr.getDataDb(), 0L, sql);
		}
		return lastTimestamp;
	}
	
	private Long getLastSyncRequested(boolean fullSync) {
		Long lastTimestamp = null;
		// If the scheduler table doesn't exist in the database yet then just stick with null for timestamps.
		// It's easier than ignoring and detecting all of the times we try to access the database before due
		// to bad timing.  
		if (dbMgr.canOpenDatabase()) {
			String sql = String.format("SELECT requestTimestamp FROM _Scheduler %s ORDER BY requestTimestamp DESC LIMIT 1", (fullSync ? "where full=1" : ""));
			lastTimestamp = QueryHelper.countQuery(dbMgr.getDataDb(), 0L, sql);
		}
		return lastTimestamp;
	}
	
	private void trimDbLength() {
		long rows = QueryHelper.countQuery(dbMgr.getDataDb(), 0L, "select count(*) from _Scheduler");
		if (rows > MAX_SCHEDULER_LOG_ROWS) {
			// keep only the most recent rows
			dbMgr.getDataDb().execSQL("delete from _Scheduler where requestTimestamp not in (select requestTimestamp from _Scheduler order by requestTimestamp desc limit ?)", MAX_SCHEDULER_LOG_ROWS);
		}
	}
}
