/*
 * Covers the System Info screen and the server's system events on an app that @Before activates
 * for every test. Most checks read either the screen or the requests host.server has received. The
 * count helper waits until enough matching requests have arrived. A wipe, whether by lock-out,
 * erase or server event, is confirmed by a return to ActivationActivity and exactly one UNREGISTER
 * request. The helpers sync and accounts return to the previous screen so steps can follow one
 * another.
 */
package com.salesforce.crm.activities.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.salesforce.crm.NotificationIds;
import com.salesforce.crm.activation.ActivationActivity;
import com.salesforce.crm.activities.alert.AlertActivity;
import com.salesforce.crm.activities.home.HomeScreenActivity;
import com.salesforce.crm.activities.passcode.PasscodeActivity;
import com.salesforce.crm.activities.prefs.PrefsActivity;

import host.AndroidHost;
import host.HostTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import stubserver.Store;

/** Passcode lock, settings, system information, sync, clear, send logs, server events. */
@Config(qualifiers = "h1200dp")
public class SystemJobsTest extends HostTest {
    @Before
    public void activate() throws Exception {
        host.activate();
    }

    private void system() throws InterruptedException {
        host.tap("System Info");
        host.waitQuiet(20000);
    }

    /** How many requests containing the text the server got, after waiting up to a minute for n of them. */
    private int count(String request, int n) throws InterruptedException {
        int got = 0;
        // i == 0 forces the first pass. Since && binds tighter than ||, every later pass needs
        // both i <= 60 and got < n.
        for (int i = 0; i == 0 || i <= 60 && got < n; i++) {
            if (i > 0) {
                host.waitFor(1000);
            }
            // Each pass recounts the whole list rather than adding to the previous total.
            got = 0;
            for (String m : host.server.received()) {
                got += m.contains(request) ? 1 : 0;
            }
        }
        return got;
    }

    @Test
    public void lockButtonRightPasscodeUnlocksWrongOneWarnsTenWipe() throws Exception {
        system();
        host.tap("appinfo_lock_button");
        assertTrue(host.screen(), host.top() instanceof PasscodeActivity);
        host.enterPasscode("9999");
        // A wrong passcode uses up one of ten attempts and says how many are left.
        assertTrue(host.screen(), host.screen().contains("Wrong passcode. 9 attempts left."));
        host.enterPasscode(AndroidHost.PASSCODE);
        assertTrue(host.screen(), host.top() instanceof AppInfoActivity);

        host.tap("appinfo_lock_button");
        // Ten wrong entries in a row wipe the app, which then unregisters once and returns to
        // sign-in.
        for (int i = 0; i < 10; i++) {
            host.enterPasscode("0000");
        }
        host.waitQuiet(20000);
        assertTrue(host.screen(), host.top() instanceof ActivationActivity);
        assertEquals(1, count("[UNREGISTER]", 1));
    }

    @Test
    public void settingsFromHomeAndSignInNameOrderShowsServerChangeWipes() throws Exception {
        // Setting the name order to last name first shows in the contacts list as Chen, Carol.
        host.menu("menu_show_prefs");
        host.tap("Show names as");
        host.tap("Last name, first name");
        host.back();
        host.tap("Contacts");
        host.waitQuiet(10000);
        assertTrue(host.screen(), host.screen().contains("Chen, Carol"));
        host.back();

        // The custom server preference is set to host.server's own port. Choosing Custom then
        // wipes the data and returns to sign-in.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("custom_server", "127.0.0.1:" + host.server.port()).commit();
        host.menu("menu_show_prefs");
        host.tap("Server");
        host.tap("Custom");
        host.waitQuiet(20000);
        host.back();
        assertTrue(host.screen(), host.top() instanceof ActivationActivity);
        host.menu("menu_show_prefs");
        // Settings can still be opened from the sign-in screen after the wipe.
        assertTrue(host.screen(), host.top() instanceof PrefsActivity);
    }

    /**
     * Reads the Accounts list and backs out, which leaves home ready for the next step.
     */
    private String accounts() throws InterruptedException {
        host.tap("Accounts");
        host.waitQuiet(10000);
        String s = host.screen();
        host.back();
        return s;
    }

    private void sync(String choice) throws InterruptedException {
        system();
        host.tap("appinfo_sync_button");
        host.tap(choice);
        // Waits up to a minute for a Sync row in host.screen's layout of one label per line with
        // its value indented on the next.
        host.waitForText("\n  Sync\n", 60000);
        host.back();
    }

    /**
     * A null name leaves the Name field out, as for the delete below.
     */
    private static Store.Rec rec(String op, String id, String name) {
        Store.Rec r = new Store.Rec("SFAccount", op, id);
        if (name != null) {
            r.fields.put("Name", name);
        }
        return r;
    }

    @Test
    public void systemInfoRowsSyncNowFullSyncAndBackgroundPoll() throws Exception {
        system();
        String rows = host.screen();
        // The accounts table is listed with a count of 3 before the server-side changes.
        for (String row : new String[] {"alice@example.com", "Version", "Device ID", "Connected", "SFAccount\n  3"}) {
            assertTrue(rows, rows.contains(row));
        }
        host.back();

        Store store = host.server.store();
        // An update, an add without an id and a delete on the server. One changed-records sync
        // must bring all three.
        store.apply("SFAccount", rec("Update", "001000000000001AAA", "Acme Renamed"));
        store.apply("SFAccount", rec("Add", "", "Zenith Co"));
        store.apply("SFAccount", rec("Delete", "001000000000002AAA", null));
        sync("Sync changed records");
        String s = accounts();
        // The old name Acme Ltd and the deleted Globex must both be gone.
        assertTrue(s, s.contains("Acme Renamed") && s.contains("Zenith Co") && !s.contains("Acme Ltd") && !s.contains("Globex"));

        store.apply("SFAccount", rec("Update", "001000000000003AAA", "Initech Full"));
        // With n set to 0 this takes the current number of full-sync requests without waiting, so
        // the next count looks for exactly one more.
        int full = count("FullUpdate=1", 0);
        sync("Sync all data");
        assertEquals(full + 1, count("FullUpdate=1", full + 1));
        s = accounts();
        assertTrue(s, s.contains("Initech Full"));

        store.apply("SFAccount", rec("Update", "001000000000003AAA", "Initech Polled"));
        // Notes how many Run requests exist now, so the poll's own request can be counted apart.
        int runs = count("<Run>", 0);
        // the last sync was half an hour ago: the poll alarm's next firing syncs
        host.service.getDatabaseManager().getDataDb().execSQL("UPDATE _Scheduler SET requestTimestamp = requestTimestamp - ?,"
                + " completedTimestamp = completedTimestamp - ?", 1800000L, 1800000L);
        // The timestamps, moved back by 1800000 ms (thirty minutes), only matter once an alarm
        // fires. The poll must then send one more Run request and bring the polled name.
        host.fireAlarms();
        assertEquals(runs + 1, count("<Run>", runs + 1));
        host.waitQuiet(20000);
        s = accounts();
        assertTrue(s, s.contains("Initech Polled"));
    }

    @Test
    public void clearSearchHistoryRecentItemsAndEraseAll() throws Exception {
        host.tap("Accounts");
        host.waitQuiet(10000);
        // Opening Acme Ltd puts it in Recent, which the clear steps below must empty.
        host.tap("Acme Ltd");
        host.waitQuiet(10000);
        host.back();
        host.back();
        host.tap("Recent");
        host.waitQuiet(10000);
        assertTrue(host.screen(), host.screen().contains("Acme Ltd"));
        host.back();
        system();
        // For the two clears together the server gets exactly one Forget request, and the recent
        // list loses Acme Ltd.
        host.tap("appinfo_clear_button");
        host.tap("Clear recent items");
        host.tap("appinfo_clear_button");
        host.tap("Clear search history");
        host.waitQuiet(10000);
        assertEquals(1, count("<Forget>", 1));
        host.back();
        host.tap("Recent");
        host.waitQuiet(10000);
        assertFalse(host.screen(), host.screen().contains("Acme Ltd"));
        host.back();
        system();
        host.tap("appinfo_clear_button");
        // Erase all data ends the same way as the lock-out: back at sign-in with one UNREGISTER.
        host.tap("Erase all data");
        host.waitQuiet(20000);
        assertTrue(host.screen(), host.top() instanceof ActivationActivity);
        assertEquals(1, count("[UNREGISTER]", 1));
    }

    @Test
    public void sendLogsAndServerEvents() throws Exception {
        system();
        host.tap("appinfo_send_debug");
        host.waitQuiet(20000);
        // Sending logs by hand gives at least one DeviceLog request, and the server's send-log
        // event must add exactly one more.
        int logs = count("[DeviceLog]", 1);
        assertTrue(logs > 0);
        // The first registered device id is the target of every event queued below.
        String device = host.server.deviceIds().iterator().next();
        host.server.queueSysEvent(device, "SYS_EVENT_SEND_LOG", "2", "1");
        host.waitQuiet(20000);
        assertEquals(logs + 1, count("[DeviceLog]", logs + 1));
        host.back();

        host.server.queueSysEvent(device, "SYS_EVENT_ALERT", "Please update the app.", "From IT");
        host.waitQuiet(20000);
        // Fires the notification's own content intent as a tap on it would, then pumps so the
        // alert activity starts.
        shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationIds.SYS_EVENT_ALERT_ID).contentIntent.send();
        host.pump();
        assertTrue(host.screen(), host.top() instanceof AlertActivity);
        assertTrue(host.screen(), host.screen().contains("From IT\n  Please update the app."));
        host.tap("alert_close");
        assertTrue(host.screen(), host.top() instanceof HomeScreenActivity);

        // the default is five minutes; the app's clock is the real one
        host.server.queueSysEvent(device, "SYS_EVENT_LOCK_UPDATE", "1");
        // Polls once a second for up to a hundred seconds until the passcode screen takes over.
        for (int i = 0; i < 100 && !(host.top() instanceof PasscodeActivity); i++) {
            host.waitFor(1000);
        }
        assertTrue(host.screen(), host.top() instanceof PasscodeActivity);
        host.enterPasscode(AndroidHost.PASSCODE);
        assertTrue(host.screen(), host.top() instanceof HomeScreenActivity);

        host.tap("Contacts");
        host.waitQuiet(10000);
        // The erase event wipes the app from any screen, here the contacts list.
        host.server.queueSysEvent(device, "SYS_EVENT_ERASE_DATA");
        host.waitQuiet(20000);
        assertTrue(host.screen(), host.top() instanceof ActivationActivity);
        assertEquals(1, count("[UNREGISTER]", 1));
    }
}
