/*
 * Handles records of the SENDIA_SYS_EVENTS table. Field 2 of each record names the event, and a
 * record is acted on only when its checksum in field 254 matches. Depending on the event, the
 * handler asks TransportService to wipe and reset, posts an auto-cancelling notification, changes
 * the lock timeout through ActivationStatus, or asks TransportService to send logs. processRecord
 * returns true for every record, whether valid, rejected or unknown.
 */
package com.salesforce.crm.datastore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.salesforce.crm.NotificationIds;
import com.salesforce.crm.R;
import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activities.alert.AlertFragment;
import com.salesforce.crm.udas.MessageDispatcher;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.Table;
import com.salesforce.crm.udas.TableNameHandler;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.MD5;
import com.salesforce.io.FastByteArrayOutputStream;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receiving end for any SENDIA_SYS_EVENTS messages from the transport service.
 *
 */
public class SysEventsHandler extends TableNameHandler {

    //
    // Known system hook events
    private static final String SYS_EVENT_ALERT = "SYS_EVENT_ALERT";
    private static final String SYS_ERASE_DATA = "SYS_EVENT_ERASE_DATA";
    private static final String SYS_EVENT_LOCK_UPDATE = "SYS_EVENT_LOCK_UPDATE";
    private static final String SYS_EVENT_SEND_LOG = "SYS_EVENT_SEND_LOG";

    private final Context context;

    private static final Logger logger = AXMLog.getLogger(SysEventsHandler.class);

    public SysEventsHandler(Context ctx) {
        super("SENDIA_SYS_EVENTS");
        this.context = ctx;
    }

    /**
     * Implements the TableNameHandler's method for processing any particular system event.
     */
    @Override
    protected boolean processRecord(MessageDispatcher md, Table t, Record r) throws Exception {
        String eventId = r.get("2");
        logger.info("SENDIA_SYS_EVENTS : " + eventId);

        if (validRecord(r)) { //do not handle a system event without a valid checksum value
            if (eventId.equals(SYS_ERASE_DATA)) {
                handleEraseData(r);
            } else if (eventId.equals(SYS_EVENT_ALERT)) {
                handleAlert(r);
            } else if (eventId.equals(SYS_EVENT_LOCK_UPDATE)) {
                handleLockUpdate(r);
            } else if (eventId.equals(SYS_EVENT_SEND_LOG)) {
                handleSendLogs(r);
            } else {
                logger.info("Unknown event type of '" + eventId + "' for table " + t.getName());
            }
        }
        return true;
    }

    private void handleEraseData(Record r) {
        logger.info("Recieved SYS_EVENT_ERASE_DATA from transport");
        TransportService.WIPE_AND_RESET.sendServiceRequest(context);
    }

    private void handleAlert(Record r) {
        String title = r.get("4");
        if (title == null) {
            title = context.getString(R.string.sys_event_default_title);
        }
        String msg = r.get("3");
        // Field 5 may carry a message key. A known key replaces the text from field 3 with a local
        // string; an unknown key leaves field 3's text in place.
        if (r.hasKey("5")) {
            String lizedMsg = getLocalizedMessage(r.get("5"));
            if (lizedMsg != null) {
                msg = lizedMsg;
            }
        }
        Notification n = new Notification(R.drawable.icon, msg, System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        PendingIntent pi = AlertFragment.getPendingIntent(context, title, msg);
        n.setLatestEventInfo(context, title, msg, pi);
        notifyAlert(n);
    }

    /**
     * Uses one fixed id, so a new alert replaces any earlier one still showing, and
     * cancelSysEventAlertNotification removes it by the same id.
     */
    protected void notifyAlert(Notification n) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NotificationIds.SYS_EVENT_ALERT_ID, n);
    }

    public static void cancelSysEventAlertNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NotificationIds.SYS_EVENT_ALERT_ID);
    }

    // The parameter value, given by the server, is a localized message key owned by us.
    private String getLocalizedMessage(String key) {
        if (key != null && key.equals("1")) {
            return context.getString(R.string.sys_event_alert_one_account_per_device);
        }
        return null;
    }

    private void handleLockUpdate(Record r) {
        int TWO_HOURS = 60 * 2;
        // Field 3 is parsed as minutes, and a non-numeric value throws NumberFormatException. A
        // value of zero or less falls back to 120, so "0" gives 120 and "30" gives 30.
        int mins = Integer.valueOf(r.get("3"));
        int n = ((mins > 0) ? mins : TWO_HOURS);
        logger.info("updating lock timeout requested:" + mins + " actually using:" + n);
        ActivationStatus.getInstance(context).setLockTimeoutMinutes(n);
    }

    private void handleSendLogs(Record r) {
        // Field 3 defaults to type 1 and field 4 defaults to length 0. The length is in kilobytes,
        // so "64" becomes 65536 bytes. Type 1 sends application and transport logs, 2 sends
        // application logs only, 3 sends transport logs only, and any other type sends nothing.
        String logType = r.hasKey("3") ? r.get("3") : "1";
        String len = r.hasKey("4") ? r.get("4") : "0";
        int byteLen = Integer.valueOf(len) * 1024;
        logger.info("sending debug logs at request of server");
        if (logType.equals("1")) {
            TransportService.SEND_LOGS.sendServiceRequest(context, byteLen, AXMLog.LogType.APPLICATION, AXMLog.LogType.TRANSPORT);
        } else if (logType.equals("2")) {
            TransportService.SEND_LOGS.sendServiceRequest(context, byteLen, AXMLog.LogType.APPLICATION);
        } else if (logType.equals("3")) {
            TransportService.SEND_LOGS.sendServiceRequest(context, byteLen, AXMLog.LogType.TRANSPORT);
        }
    }

    /**
     * The checksum is an MD5 over the UTF-8 bytes of the record id, then fields 2 to 253 in
     * numeric order with absent fields skipped, then a fixed suffix. The result must equal field
     * 254 exactly. Values are joined with no separator, so the check depends on each value's exact
     * text.
     */
    protected boolean validRecord(Record r) {
        try {
            FastByteArrayOutputStream os = new FastByteArrayOutputStream(256);
            os.write(r.getId().getBytes("UTF-8"));
            for (int i = 2; i < 254; i++) {
                String k = String.valueOf(i);
                if (r.hasKey(k)) {
                    os.write(r.get(k).getBytes("UTF-8"));
                }
            }
            os.write("<SYS_EVENT_SALT>".getBytes("UTF-8"));

            String md5 = MD5.digest(os.getBuffer(), 0, os.getSize());
            return r.hasKey("254") && r.get("254").equals(md5);
        } catch (UnsupportedEncodingException ex) {
            logger.log(Level.WARNING, "UTF-8 not supported!", ex);
        }
        return false;
    }
}
