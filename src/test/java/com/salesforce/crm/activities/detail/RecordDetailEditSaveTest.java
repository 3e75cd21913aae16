/*
 * Works through record screens of an activated app. These are the detail view and its menu, edits
 * with pickers and field rows, saves that host.server accepts or refuses, and new records. Each
 * test taps and types through host, then checks the screen and the requests the server received,
 * which awaitReceived finds. Some tests also check the device database through dbValue or the
 * server's store. menu builds the options menu the way the action bar would, and rowValue and
 * typeInRow find a field row by its label.
 */
package com.salesforce.crm.activities.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.activities.home.HomeScreenActivity;
import com.salesforce.crm.activities.saves.SaveStatusActivity;
import com.salesforce.crm.datastore.Bookmarks;
import com.salesforce.crm.db.CursorHelper;

import host.HostTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * From an activated app on the stand-in server's data: record detail, edit with its field renderers
 * and pickers, saves the server applies or refuses, new records.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class RecordDetailEditSaveTest extends HostTest {
    /**
     * Ids of records in the server's seeded data, used in request checks and database lookups.
     */
    private static final String ACME = "001000000000001AAA";
    private static final String GLOBEX = "001000000000002AAA";
    private static final String CASE1 = "500000000000001AAA";
    @Before
    public void activate() throws Exception {
        host.activate();
    }

    @Test
    public void detailShowsItsSectionsAndMenuActions() throws Exception {
        host.tap("Accounts");
        open("Acme Ltd");
        String s = host.screen();
        // Rows show a label with its value indented on the next line, and Carol Chen must not
        // appear on Acme's detail.
        assertTrue(s, s.contains("Information\n  Account Name\n  Acme Ltd") && s.contains("Owner\n  Alice Able"));
        assertFalse(s, s.contains("Carol Chen"));
        // The titles of the visible items in menu order, each followed by a bar.
        assertEquals("Edit|Delete|Change owner|Clone|Log a call|Add bookmark|", menu());
        host.menu("menu_bookmark");
        // The bookmark toggle is checked in the device data, not only on the screen, and the menu
        // title flips between Add and Remove.
        assertTrue(Bookmarks.isFavorite(host.service.getDatabaseManager(), ACME));
        assertTrue(menu(), menu().contains("Remove bookmark"));
        host.menu("menu_bookmark");
        assertFalse(Bookmarks.isFavorite(host.service.getDatabaseManager(), ACME));

        // Telephony must be reported as present before tapping a phone number offers Call.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        host.tap("555-0110");
        assertTrue(host.screen(), host.screen().contains("Call\n  Send text message\n  Cancel"));
        // After the restore the dialog has lost its record and closes, so the number is tapped
        // again for a fresh one.
        host.restoreAfterKill(); // the restored dialog has no record and closes
        String restored = host.waitForText("555-0110", 10000);
        assertFalse(restored, restored.contains("Send text message"));
        host.tap("555-0110");
        host.tap("Send text message");
        // host.outside collects intents that leave the app, and the last one here is the text
        // message.
        Intent text = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto:555-0110", text.getData().toString());

        // Registers an app for the VIEW intent on the record's link form, which is what makes Open
        // feed appear in the menu.
        Intent feed = new Intent("com.salesforce.chatter.actions.VIEW").setData(android.net.Uri.parse("salesforce.com:///" + ACME));
        ResolveInfo feedApp = new ResolveInfo();
        feedApp.activityInfo = new android.content.pm.ActivityInfo();
        feedApp.activityInfo.packageName = "org.example.feed";
        feedApp.activityInfo.name = "org.example.feed.FeedActivity";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(feed, feedApp);
        assertTrue(menu(), menu().contains("Open feed"));
        host.menu("menu_chatter");
        assertEquals("salesforce.com:///" + ACME, host.outside.get(host.outside.size() - 1).getData().toString());

        host.menu("menu_change_owner");
        // The owner picker loads users from the server and marks the current owner.
        String owners = host.waitForText("Bob Baker", 20000);
        assertTrue(owners, owners.contains("Current: Alice Able"));
        host.tap("Bob Baker");
        host.waitFor(1000);
        assertTrue(host.screen(), host.screen().contains("Owner\n  Bob Baker"));
        // The screen shows the new owner within a second, and the request carries the new OwnerId
        // for Acme's id.
        assertTrue(awaitReceived("OwnerId=005000000000002AAA").contains("1=" + ACME));
        host.waitQuiet(10000);
        assertTrue(menu(), menu().contains("Delete"));

        host.menu("menu_delete");
        assertTrue(host.screen(), host.screen().contains("Delete this record?"));
        host.tap("Delete");
        // The delete request names Acme, and the record leaves the screen.
        assertTrue(awaitReceived("Op=Delete").contains("1=" + ACME));
        assertFalse(host.screen(), host.screen().contains("Acme Ltd"));
    }

    @Test
    public void caseEditWithPickersShowsPendingAtOnceThenSaved() throws Exception {
        host.tap("Cases");
        open("Widget arrived damaged");
        host.menu("menu_edit");
        host.waitFor(1000);
        // Case Reason depends on Case Type, so until a type is chosen it only shows a toast.
        host.tap("Case Reason");
        assertEquals("Choose a value for Case Type first.", ShadowToast.getTextOfLatestToast());
        host.tap("Case Type");
        host.tap("Problem");
        host.tap("Case Reason");
        // With the type Problem, the reason choices no longer include How to use.
        assertFalse(host.screen(), host.screen().contains("How to use"));
        host.tap("Missing part");
        // Product Areas takes several values, ended with msp_done, and they are sent joined by a
        // semicolon.
        host.tap("Product Areas");
        host.tap("Widgets");
        host.tap("Service");
        host.tap("msp_done");
        host.tap("Contact");
        host.waitForText("Dan Diaz", 20000);
        host.tap("Dan Diaz");
        // The description opens its own editor, with a row_value field and a save_button.
        host.tap("Description");
        host.type("row_value", "Box was crushed in transit");
        host.tap("save_button");
        // The attach button opens a capture screen, and its code becomes the serial number.
        host.tap("button_attach");
        host.type("capture_stub_code", "SN-4711");
        host.tap("capture_stub_ok");
        typeInRow("Subject", "Widget arrived broken");
        // Saving a case asks about the assignment rule, and using the rule adds its id to the
        // request.
        host.tap("save_button");
        assertTrue(host.screen(), host.screen().contains("Assign using the active assignment rule?"));
        host.tap("Use assignment rule");
        host.waitFor(200);
        String s = host.screen();
        // After 200 ms the save is still pending, yet the edited subject and contact are already
        // shown.
        assertTrue(s, s.contains("Saving…") && s.contains("Widget arrived broken") && s.contains("Dan Diaz"));

        String sent = awaitReceived("Subject=Widget arrived broken");
        // The contact picked by name goes out as its id.
        assertTrue(sent, sent.contains("AssignmentRule=01Q000000000001AAA") && sent.contains("Type=Problem")
                && sent.contains("Reason=Missing part") && sent.contains("ProductArea__c=Widgets;Service")
                && sent.contains("SerialNumber__c=SN-4711") && sent.contains("Description=Box was crushed in transit")
                && sent.contains("ContactId=003000000000002AAA"));
        host.waitQuiet(20000);
        // Once the save is done, More Details shows the saved fields without the pending mark, and
        // the server's store holds the new subject.
        host.tap("More Details");
        s = host.screen();
        assertFalse(s, s.contains("Saving…"));
        assertTrue(s, s.contains("Case Reason\n  Missing part") && s.contains("Serial Number\n  SN-4711"));
        assertEquals("Widget arrived broken", host.server.store().get(CASE1).fields.get("Subject"));
    }

    @Test
    public void eventEditFieldsMessagesUnsavedDialogsAndPricebookPicker() throws Exception {
        host.tap("Events");
        open("Meeting");
        host.menu("menu_edit");
        host.waitFor(1000);
        host.tap("Subject");
        host.tap("Lunch");
        typeInRow("Duration", "90");
        // Clicking the Private row's value toggles it, and it is sent as IsPrivate=1.
        rowValue("Private").performClick();
        host.tap("End");
        ((DatePicker) host.find("date_slider_date")).updateDate(2030, 0, 19);
        host.tap("date_slider_set");
        host.tap("save_button");
        assertEquals("Please correct these errors:\nEnd must be after Start.", ShadowToast.getTextOfLatestToast());
        host.tap("End");
        ((DatePicker) host.find("date_slider_date")).updateDate(2030, 0, 21);
        host.tap("date_slider_set");

        host.tap("Date");
        ((DatePicker) host.find("date_slider_date")).updateDate(2030, 0, 22);
        host.tap("date_slider_set");

        // Pressing up with unsaved changes asks first. Continue editing stays on the form, and
        // back then offers Save.
        shadowOf(host.top()).clickMenuItem(android.R.id.home);
        host.pump();
        assertTrue(host.screen(), host.screen().contains("You have unsaved changes."));
        host.tap("Continue editing");
        host.back();
        host.tap("Save");
        // The duration, the private flag, the end and the date all go out in the same request as
        // the subject.
        String sent = awaitReceived("Subject=Lunch");
        assertTrue(sent, sent.contains("DurationInMinutes=90") && sent.contains("IsPrivate=1")
                && sent.contains("EndDateTime=2030-01-21T16:00:00") && sent.contains("ActivityDate=2030-01-22"));

        host.menu("menu_edit");
        host.waitFor(1000);
        typeInRow("Location", "Globex office");
        shadowOf(host.top()).clickMenuItem(android.R.id.home);
        host.pump();
        // Don't Save drops the Location edit and returns to home.
        host.tap("Don't Save");
        assertTrue(host.top() instanceof HomeScreenActivity);

        host.tap("Opportunities");
        open("Acme Ltd - 100 Widgets");
        host.tap("Related Lists");
        host.tap("Products");
        host.waitFor(1000);
        host.tap("New");
        host.waitFor(1000);
        host.tap("Product");
        // The product picker lists pricebook entries as a name with its price, in name order.
        String picker = host.waitForText("Gadget - (250.0)", 20000);
        assertTrue(picker, picker.contains("Gadget - (250.0)\n  Widget - (100.0)"));
        host.tap("Gadget - (250.0)");
        assertTrue(host.screen(), host.screen().contains("Product\n  Gadget"));
        // The discarded location never reached the server.
        assertFalse(String.join("\n", host.server.received()).contains("Globex office"));
    }

    @Test
    public void refusedSaveShowsNotificationAndSaveStatusWhereEditAndDontSaveWork() throws Exception {
        host.tap("Cases");
        open("Widget arrived damaged");
        host.menu("menu_edit");
        host.waitFor(1000);
        // An empty subject passes on the device but is refused by the server.
        typeInRow("Subject", "");
        host.tap("save_button");
        host.tap("Do not use assignment rule");
        // In the request, the empty subject is followed directly by a newline.
        awaitReceived("Subject=\n");
        host.waitQuiet(20000);
        assertTrue(host.screen(), host.screen().contains("Save failed: Required fields are missing: [Subject]"));

        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        // There is exactly one notification, and its ticker carries the server's error.
        assertEquals(1, notes.size());
        assertEquals("Save failed: Required fields are missing: [Subject]", notes.get(0).tickerText.toString());
        notes.get(0).contentIntent.send();
        host.pump();
        assertTrue(host.top() instanceof SaveStatusActivity);
        // The save status screen offers Edit and Don't Save under the error.
        assertTrue(host.screen(), host.screen().contains("Required fields are missing: [Subject]\n  Edit\n  Don't Save"));
        host.tap("button_edit");
        host.waitFor(1000);
        assertTrue(host.top() instanceof DetailEditActivity);
        assertTrue(host.screen(), host.screen().contains("Subject\n  Status"));
        host.back();
        host.tap("Don't Save");

        host.back();
        host.back();
        host.waitFor(1000);
        // Pending Saves on home opens the status screen. Giving up there leaves the old subject in
        // the device database.
        host.tap("Pending Saves");
        assertTrue(host.top() instanceof SaveStatusActivity);
        host.tap("button_give_up");
        host.waitQuiet(10000);
        assertFalse(host.screen(), host.screen().contains("Required fields are missing"));
        assertEquals("Widget arrived damaged", dbValue("select Subject from SFCase where Id=?", CASE1));
    }

    @Test
    public void newRecordsFromTheListARelatedListACloneAndALoggedCallGetPermanentIds() throws Exception {
        host.tap("Cases");
        host.tap("New");
        host.waitFor(1000);
        // A new case asks for a record type first.
        assertTrue(host.screen(), host.screen().contains("Problem\n  Question\n  Select a record type"));
        host.tap("Question");
        host.waitFor(1000);
        typeInRow("Subject", "Where is the manual?");
        host.tap("Account");
        host.waitForText("Globex Corp", 20000);
        host.tap("Globex Corp");
        host.tap("save_button");
        host.tap("Do not use assignment rule");
        // The account picked by name goes out as its id.
        assertTrue(awaitReceived("Subject=Where is the manual?").contains("AccountId=" + GLOBEX));
        host.waitQuiet(10000);
        // Once the server answers, the device's id must be a server id with the case prefix.
        assertPermanent("select Id from SFCase where Subject=?", "Where is the manual?", "500");

        host.back();
        host.back();
        host.tap("Accounts");
        open("Globex Corp");
        host.tap("Related Lists");
        host.tap("Contacts");
        host.waitFor(1000);
        host.tap("New");
        host.waitFor(1000);
        // A new contact from the account's related list starts with the account filled in.
        assertTrue(host.screen(), host.screen().contains("Account\n  Globex Corp"));
        host.tap("save_button");
        // A contact needs a last name, and the toast names the missing field.
        assertEquals("Please correct these errors:\nLast Name: a value is required.", ShadowToast.getTextOfLatestToast());
        typeInRow("Last Name", "Grant");
        host.tap("save_button");
        assertTrue(awaitReceived("LastName=Grant").contains("AccountId=" + GLOBEX));
        host.waitQuiet(10000);
        assertPermanent("select Id from SFContact where LastName=?", "Grant", "003");

        // Steps back until Globex's detail shows again.
        backTo("Globex Corp\n  Industry");
        host.menu("menu_clone");
        host.waitFor(1000);
        typeInRow("Account Name", "Globex East");
        host.tap("save_button");
        // A clone goes out as an Add request.
        assertTrue(awaitReceived("Name=Globex East").contains("Op=Add"));
        backTo("Globex Corp\n  Industry");
        host.menu("menu_log_a_call");
        host.waitFor(1000);
        host.tap("save_button");
        // Logging a call saves a task whose WhatId is the account.
        assertTrue(awaitReceived("DBName=SFTask").contains("WhatId=" + GLOBEX));
        host.waitQuiet(10000);
        assertPermanent("select Id from SFAccount where Name=?", "Globex East", "001");
        assertPermanent("select Id from SFTask where WhatId=?", GLOBEX, "00T");
    }

    /**
     * Waits before the tap so the list has drawn, and after it so the detail has opened.
     */
    private void open(String rowText) throws InterruptedException {
        host.waitFor(500);
        host.tap(rowText);
        host.waitFor(1000);
    }

    private View rowValue(String label) {
        // The label and its value share a parent, so the value is found next to the label.
        return ((View) host.find(label).getParent()).findViewById(R.id.row_value);
    }

    private void typeInRow(String label, String text) {
        ((TextView) rowValue(label)).setText(text);
        host.pump();
    }

    /** Goes back, as a person would, until the screen shows the given text. */
    private void backTo(String text) throws InterruptedException {
        // Takes at most three steps back, and the text must then be on the screen.
        for (int i = 0; i < 3 && !host.screen().contains(text); i++) {
            host.back();
            host.waitFor(500);
        }
        assertTrue(host.screen(), host.screen().contains(text));
    }

    /**
     * Every half second for thirty seconds, searches the received messages from newest to oldest
     * and returns the latest one containing part. If none arrives it throws an AssertionError.
     */
    private String awaitReceived(String part) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            List<String> got = host.server.received();
            for (int j = got.size() - 1; j >= 0; j--) {
                if (got.get(j).contains(part)) {
                    return got.get(j);
                }
            }
            host.waitFor(500);
        }
        throw new AssertionError("the server got no message with " + part);
    }

    /**
     * A permanent id starts with the object's prefix, has no NEW in it, and exists in the server's
     * store.
     */
    private void assertPermanent(String sql, String bind, String prefix) {
        String id = dbValue(sql, bind);
        assertTrue(id, id.startsWith(prefix) && !id.contains("NEW"));
        assertTrue(id, host.server.store().get(id) != null);
    }

    /**
     * Returns the first column of the first row, or null when there are no rows, and closes the
     * cursor either way.
     */
    private String dbValue(String sql, String... binds) {
        CursorHelper c = host.service.getDatabaseManager().getDataDb().query(sql, binds);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The options menu items the detail shows now, as the action bar would build them. */
    private String menu() {
        // Fills a fresh RoboMenu through the same create and prepare calls the panel uses, so
        // items hidden while preparing are left out.
        Activity top = host.top();
        Menu m = new RoboMenu(top);
        top.onCreatePanelMenu(0, m);
        top.onPreparePanel(0, null, m);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            if (it.isVisible()) {
                sb.append(it.getTitle()).append('|');
            }
        }
        return sb.toString();
    }
}
