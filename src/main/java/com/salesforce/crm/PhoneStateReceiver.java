/*
 * Keeps an in-memory history of recent calls read from the device call log. Any phone state
 * broadcast logs the state and number, then makes sure a single process-wide ContentObserver is
 * registered on the call log. Each change that observer sees reads the newest call-log row into a
 * PhoneEvent and adds it to the shared EventManager. EventManager holds at most 20 events, oldest
 * first, and its synchronized methods let the observer add while other code reads through
 * getEvents.
 */
package com.salesforce.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.google.common.collect.Lists;
import com.salesforce.crm.util.AXMLog;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for phone state changes and records the most recent calls from the call log.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private static final Logger logger = AXMLog.getLogger(PhoneStateReceiver.class);
    private static ContentObserver callObserver;
    /**
     * Cap on stored events; adding the 21st drops the oldest.
     */
    private static final int MAX_EVENTS = 20;
    private static final EventManager PHONE_EVENTS = new EventManager();


    public static class EventManager {
        private LinkedList<PhoneEvent> events = new LinkedList<PhoneEvent>();

        /**
         * Returns false, adding nothing, when the event has the same call id as the newest stored
         * one; an id that matches only an older entry is added again.
         */
        synchronized boolean addEvent(PhoneEvent e) {
            PhoneEvent last = getMostRecentEvent();
            if (last != null && last.getCallId() == e.getCallId()) {
                logger.info("skipping addEvent for callId " + e.getCallId()
                        + " already in list (addEvent e=" + e + " lastEvent=" + last + ")");
                return false;
            } else {
                events.add(e);
                if (events.size() > MAX_EVENTS) {
                    events.removeFirst();
                }
                return true;
            }
        }

        synchronized PhoneEvent getMostRecentEvent() {
            return events.isEmpty() ? null : events.getLast();
        }

        /**
         * Events starting at or after date, inclusive, in stored order; the result is a new list,
         * so callers can use it without holding the lock.
         */
        public synchronized List<PhoneEvent> getEventsSince(long date) {
            List<PhoneEvent> res = Lists.newArrayList();
            for (PhoneEvent e : events) {
                if (e.getStart() >= date) {
                    res.add(e);
                }
            }
            return res;
        }
    }

    public static EventManager getEvents() {
        return PHONE_EVENTS;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        String state = extras.getString(TelephonyManager.EXTRA_STATE);
        String num = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        logger.fine("phone state changed new state="+state+" num="+num);
        
        // The observer is created on the first phone state change, so calls are recorded only from
        // then on.
        initializeObserver(context);
    }

    /**
     * Synchronized so concurrent callers register at most one observer; the Context from the first
     * call is kept for every later query.
     */
    public static synchronized void initializeObserver(Context context){
        if(callObserver == null){
            // The Handler uses the calling thread's Looper, so onChange runs on that thread.
            callObserver = new CallContentObserver(context, new Handler());
            context.getContentResolver().registerContentObserver(
                    CallLog.Calls.CONTENT_URI, true, callObserver);
        }
    }

    private static class CallContentObserver extends ContentObserver {
        private final Context ctx;
        CallContentObserver(Context ctx, Handler handler) {
            super(handler);
            this.ctx = ctx;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            Cursor cursor = null;
            try {
                // The sort string ends with LIMIT 1, so only the newest call by date is returned.
                cursor = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] {
                        android.provider.CallLog.Calls._ID,
                        android.provider.CallLog.Calls.NUMBER,
                        android.provider.CallLog.Calls.DATE,
                        android.provider.CallLog.Calls.DURATION
                    }
                , null, null, android.provider.CallLog.Calls.DATE+" DESC LIMIT 1");
            } catch (NullPointerException ex) {
                // some devices throw an NPE when querying the call log provider
                logger.log(Level.INFO, "caught NPE trying to read CallLog queryProvider", ex);
            }
            // cursor stays null when the query threw, and the change is then ignored.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls._ID));
                        String num= cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
                        long start = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
                        long duration = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));
                        // The call log's DURATION is in seconds and is converted to ms here: 65
                        // becomes 65,000.
                        PhoneEvent event = new PhoneEvent(start, 1000 * duration, num, id);
                        // Repeated change notifications for the same newest call carry its id
                        // again and are dropped by addEvent.
                        if (getEvents().addEvent(event)) {
                            logger.info("Added call for "+event);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            super.onChange(selfChange);
        }
    }
}
