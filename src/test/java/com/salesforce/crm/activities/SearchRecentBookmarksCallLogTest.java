/*
 * Exercises global search, recent items, bookmarks and the call log on an activated app through
 * the host. Records that addOnServer puts in host.server's store after activation reach the device
 * only through a server search. Records added before activation arrive with the download. The
 * helpers search, open and loaded wrap each tap in waits so the screen text has settled before it
 * is compared. List order is checked by comparing where names appear in the screen text.
 */
package com.salesforce.crm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.salesforce.crm.activities.bookmarks.BookmarksActivity;
import com.salesforce.crm.activities.calllog.CallLogActivity;
import com.salesforce.crm.activities.detail.DetailNewActivity;
import com.salesforce.crm.activities.detail.DetailViewActivity;
import com.salesforce.crm.activities.recent.RecentActivity;
import com.salesforce.crm.activities.search.GlobalSearchActivity;

import host.HostTest;

import org.junit.Test;

import stubserver.Store;

/** Global search, recent items, bookmarks and the call log, from the launcher on the stand-in server's data. */
public class SearchRecentBookmarksCallLogTest extends HostTest {
    private void addOnServer(String table, String first, String last, String phone) {
        // Builds an Add record with the fields that the contact and lead tables use here, and
        // writes it only to the server's store.
        Store.Rec r = new Store.Rec(table, "Add", "new");
        r.fields.put("Name", first + " " + last);
        r.fields.put("FirstName", first);
        r.fields.put("LastName", last);
        r.fields.put("Phone", phone);
        r.fields.put("Company", last + " Co");
        r.fields.put("Status", "Open");
        r.fields.put("OwnerId", "005000000000001AAA");
        host.server.store().apply(table, r);
    }

    private void search(String term) throws Exception {
        host.type("search_text", term);
        host.key("ENTER");
        host.waitQuiet(10000);
    }

    /** The screen once its list has loaded. */
    private String loaded() throws InterruptedException {
        // Polls every quarter second for at most ten seconds while the list still shows Loading,
        // then returns whatever is on the screen.
        for (int i = 0; i < 40 && host.screen().contains("Loading"); i++) {
            host.waitFor(250);
        }
        return host.screen();
    }

    private void open(String name) throws Exception {
        host.tap(name);
        host.waitQuiet(10000);
        // Every opened name must land on a detail screen that shows that name.
        assertTrue(host.top() instanceof DetailViewActivity);
        assertTrue(host.screen(), host.screen().contains(name));
    }

    @Test
    public void searchShowsLocalHitsThenTheServersAndKeepsACompletionWhileAHitIsOpen() throws Exception {
        host.activate();
        // Carol Cross is added after activation, so only the server search can find her.
        addOnServer("SFContact", "Carol", "Cross", "555-0177");

        host.key("SEARCH");
        assertTrue(host.top() instanceof GlobalSearchActivity);
        search("Carol");
        String local = host.screen();
        // The local results have the downloaded Carol Chen but not the record that exists only on
        // the server.
        assertTrue(local, local.contains("Carol Chen") && !local.contains("Carol Cross"));

        host.tap("search_on_server");
        open("Carol Chen");
        // Opening a hit while the server search runs; this waits up to thirty seconds for the
        // wildcard query Carol* to reach the server.
        for (int i = 0; i < 60 && !host.server.received().toString().contains("Carol*"); i++) {
            host.waitFor(500);
        }
        host.waitQuiet(20000);
        // Coming back must show the search screen again, and the server's hit then joins the
        // results.
        host.back();
        assertTrue(host.top() instanceof GlobalSearchActivity);
        host.waitForText("Carol Cross", 20000);
        assertTrue(host.screen(), host.screen().contains("Carol Cross"));
        open("Carol Cross");

        // Two backs leave the detail and the search screen, and the home Search tab opens search
        // again.
        host.back();
        host.back();
        host.tap("Search");
        assertTrue(host.top() instanceof GlobalSearchActivity);
    }

    @Test
    public void recentListsOpenedRecordsNewestFirstAndClearEmptiesIt() throws Exception {
        host.activate();
        host.key("SEARCH");
        search("Carol");
        open("Carol Chen");
        host.back();
        search("Dan");
        open("Dan Diaz");
        host.back();
        // Backing out of the last detail and the search screen returns to home.
        host.back();

        host.tap("Recent");
        assertTrue(host.top() instanceof RecentActivity);
        String s = loaded();
        // A positive index means Dan Diaz is shown, and because a missing Carol Chen would give
        // -1, she must be shown too. Dan Diaz, opened last, must come first.
        assertTrue(s, s.indexOf("Dan Diaz") > 0 && s.indexOf("Dan Diaz") < s.indexOf("Carol Chen"));
        assertFalse(s, s.contains("Records you view appear here."));
        open("Carol Chen");
        host.back();

        // Clearing asks for confirmation first, and after Clear the list's empty text replaces the
        // records.
        host.menu("menu_clear_items");
        assertTrue(host.screen(), host.screen().contains("Clear the list of recent items?"));
        host.tap("Clear");
        host.waitFor(2000);
        s = host.screen();
        assertTrue(s, s.contains("Records you view appear here.") && !s.contains("Carol Chen"));
    }

    @Test
    public void bookmarksListBookmarkedRecordsByNameAndClearEmptiesThem() throws Exception {
        host.activate();
        host.key("SEARCH");
        search("Dan");
        open("Dan Diaz");
        host.menu("menu_bookmark");
        host.back();
        search("Carol");
        open("Carol Chen");
        host.menu("menu_bookmark");
        host.back();
        host.back();

        host.tap("Bookmarks");
        assertTrue(host.top() instanceof BookmarksActivity);
        String s = loaded();
        // Bookmarks sort by name, so Carol Chen comes before Dan Diaz even though she was
        // bookmarked second.
        assertTrue(s, s.indexOf("Carol Chen") > 0 && s.indexOf("Carol Chen") < s.indexOf("Dan Diaz"));

        host.menu("menu_clear_items");
        assertTrue(host.screen(), host.screen().contains("Delete all bookmarks?"));
        host.tap("Clear");
        host.waitFor(2000);
        s = host.screen();
        assertTrue(s, s.contains("Records you bookmark appear here.") && !s.contains("Dan Diaz"));
    }

    @Test
    public void callLogMatchesLastMonthsCallsToRecordsAndLogsThem() throws Exception {
        // The lead and the calls exist before activation, so the download brings Hank Hill. The
        // second argument of call reads as minutes: 40 * 24 * 60 is forty days, older than the
        // month that the log covers.
        addOnServer("SFLead", "Hank", "Hill", "555-0111");
        host.call("555-0111", 30);
        host.call("555-0112", 60);
        host.call("555-0199", 90);
        host.call("555-0188", 40 * 24 * 60);
        host.activate();

        host.tap("Call Log");
        assertTrue(host.top() instanceof CallLogActivity);
        host.waitFor(2000);
        String s = host.screen();
        // The ninety-minute-old call is listed and the forty-day-old one is left out.
        assertTrue(s, s.contains("555-0199") && !s.contains("555-0188"));
        assertTrue(s, s.contains("2 matching records") && s.contains("Dan Diaz"));

        // Tapping 555-0111 asks which record the call is for, and choosing Hank Hill opens a new
        // call form named after him.
        host.tap("555-0111");
        assertTrue(host.screen(), host.screen().contains("Log the call for"));
        host.tap("Hank Hill");
        host.waitQuiet(10000);
        assertTrue(host.top() instanceof DetailNewActivity);
        assertTrue(host.screen(), host.screen().contains("Log a call: Hank Hill"));
        host.back();

        // For 555-0112 the app goes straight to the form for Dan Diaz without asking.
        host.tap("555-0112");
        host.waitQuiet(10000);
        assertTrue(host.screen(), host.screen().contains("Log a call: Dan Diaz"));
        host.tap("Save");
        host.waitQuiet(20000);
        host.back();
        assertTrue(host.screen(), host.top() instanceof CallLogActivity);
        // Once the call is logged, tapping the same number opens the saved record instead of a new
        // form.
        host.tap("555-0112");
        host.waitQuiet(10000);
        assertTrue(host.top() instanceof DetailViewActivity);
        assertTrue(host.screen(), host.screen().contains("Subject") && host.screen().contains("Dan Diaz"));
    }

    @Test
    public void aCallMadeFromARecordIsOfferedForLoggingWhenItsScreenComesBack() throws Exception {
        host.activate();
        host.key("SEARCH");
        search("Carol");
        open("Carol Chen");

        // After a call dialed from an open record, the record's screen offers to log that call.
        host.phoneCall("555-0111");
        assertTrue(host.screen(), host.screen().contains("Log this call?"));
        host.tap("Yes");
        host.waitQuiet(10000);
        assertTrue(host.top() instanceof DetailNewActivity);
        assertTrue(host.screen(), host.screen().contains("Log a call: Carol Chen"));
    }
}
