/*
 * Drives the app through the host harness to check record list screens: list views filtering
 * seeded records, local search against server search, barcode search through the capture screen,
 * New from a list, and related lists with their server search and price book dialog. Rows added to
 * the stub server's store before activation reach the device with the first sync, while rows added
 * after it stay on the server until a server search asks for them. The helpers wait a fixed 1.5
 * seconds and return the screen text that the assertions search.
 */
package com.salesforce.crm.activities.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.client.android.CaptureActivity;
import com.salesforce.crm.activities.detail.DetailNewActivity;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.crm.activities.detail.ReferencePickerActivity;

import host.HostTest;

import org.junit.Test;

import java.time.LocalDate;

import stubserver.Store;

/** Record lists, their list views, searches, barcode search, New, related lists. */
public class RecordListsTest extends HostTest {
    /**
     * Taps a tab by its label, waits a fixed 1.5 seconds for the list to load and returns the
     * screen text; a slower load would leave the following asserts reading the previous screen.
     */
    private String open(String tab) throws InterruptedException {
        host.tap(tab);
        host.waitFor(1500);
        return host.screen();
    }

    /**
     * Chooses a list view by its name and, like open, returns the screen after a fixed wait.
     */
    private String pick(String view) throws InterruptedException {
        host.pick(view);
        host.waitFor(1500);
        return host.screen();
    }

    @Test
    public void listViewsGiveTheirRowsAndTheChosenOneIsRemembered() throws Exception {
        // Added before activation so the first sync brings it to the device; its close date is the
        // first of the current month, which puts it in the views about this month on whatever day
        // the test runs.
        Store.Rec soon = new Store.Rec("SFOpportunity", "Add", "x");
        soon.fields.put("Name", "Initech - Renewal");
        soon.fields.put("StageName", "Qualification");
        soon.fields.put("CloseDate", LocalDate.now().withDayOfMonth(1).toString());
        soon.fields.put("IsClosed", "0");
        soon.fields.put("OwnerId", "005000000000002AAA");
        host.server.store().apply("SFOpportunity", soon);
        host.activate();

        String s = open("Opportunities");
        // The default view shows each opportunity's amount and its close date written out in full,
        // weekday included.
        assertTrue(s, s.contains("Acme Ltd - 100 Widgets") && s.contains("10,000.00") && s.contains("Sunday, June 30, 2030"));
        s = pick("My Open Opportunities");
        assertTrue(s, s.contains("Acme Ltd - 100 Widgets") && !s.contains("Globex Corp - Gadgets") && !s.contains("Initech"));
        s = pick("Opportunities Closing This Month");
        assertTrue(s, s.contains("Initech - Renewal") && !s.contains("Acme Ltd - 100 Widgets"));
        s = pick("Open, closing 2024 to 2029");
        assertTrue(s, s.contains("Initech - Renewal") && !s.contains("Globex") && !s.contains("Acme Ltd - 100 Widgets"));
        s = pick("Closing this month or later");
        assertTrue(s, s.contains("Initech - Renewal") && s.contains("Acme Ltd - 100 Widgets") && !s.contains("Globex"));
        s = pick("Closing from 2030");
        assertTrue(s, s.contains("Acme Ltd - 100 Widgets") && !s.contains("Globex") && !s.contains("Initech"));
        // Leaving the tab and opening it again must show the last picked view's name with its
        // filter still applied, which is how the remembered choice is checked.
        host.back();
        s = open("Opportunities");
        assertTrue(s, s.contains("Closing from 2030") && !s.contains("Globex"));
        host.back();

        s = open("Accounts");
        s = pick("Technology Accounts");
        assertTrue(s, s.contains("Acme Ltd") && s.contains("Springfield") && !s.contains("Globex"));
        s = pick("My Accounts");
        assertTrue(s, s.contains("Globex Corp") && !s.contains("Initech"));
        host.back();
        s = open("Cases");
        s = pick("My Open Cases");
        assertTrue(s, s.contains("Widget arrived damaged") && s.contains("Carol Chen") && !s.contains("Invoice question"));
        host.back();
        s = open("Tasks");
        s = pick("My Open Tasks");
        assertTrue(s, s.contains("Call Carol about renewal") && !s.contains("Send Quote"));
        host.back();
        s = open("Events");
        // Events show their date together with a 12-hour start time.
        assertTrue(s, s.contains("January 20, 2030") && s.contains("Meeting") && s.contains("3:00 PM"));
    }

    @Test
    public void searchInAListFiltersLocallyAndTheFooterSearchesTheServer() throws Exception {
        host.activate();
        // The app is already active, so this account exists only on the server and the local
        // search below must not find it.
        Store.Rec onServer = new Store.Rec("SFAccount", "Add", "x");
        onServer.fields.put("Name", "Acme Services");
        host.server.store().apply("SFAccount", onServer);

        open("Accounts");
        host.tap("Search");
        host.typeFocused("Acme");
        host.submit();
        host.waitFor(1500);
        String s = host.screen();
        // The local search matches names containing the typed text and reports its count as
        // results on this device.
        assertTrue(s, s.contains("Acme Ltd") && !s.contains("Globex") && s.contains("1 results on this device"));
        assertFalse(s, s.contains("Acme Services"));
        // Rotation recreates the activity, and the query with its results must survive it.
        host.rotate();
        s = host.screen();
        assertTrue(s, s.contains("Acme Ltd") && !s.contains("Globex") && s.contains("1 results on this device"));

        // The footer's server search sends a find request with the typed term and a trailing
        // wildcard, then lists the local and the server-only account together as two results.
        host.tap("search_on_server");
        host.waitFor(3000);
        host.waitQuiet(30000);
        s = host.screen();
        assertTrue(host.server.received().stream().anyMatch(m -> m.contains("Find {Acme*}")));
        assertTrue(s, s.contains("Acme Ltd") && s.contains("Acme Services") && s.contains("2 results"));
    }

    @Test
    public void barcodeSearchScansThroughTheCaptureScreenAndSearchesTheList() throws Exception {
        host.activate();
        open("Accounts");
        // The barcode menu item opens the capture screen; a code typed there and confirmed comes
        // back to the list as a search term and filters it locally.
        host.menu("menu_barcode_search");
        assertTrue(host.top() instanceof CaptureActivity);
        host.type("capture_stub_code", "Globex");
        host.tap("capture_stub_ok");
        host.waitFor(1500);
        String s = host.screen();
        assertTrue(s, s.contains("Globex Corp") && !s.contains("Acme Ltd") && s.contains("1 results on this device"));
    }

    @Test
    public void newFromAListOpensANewRecordOfThatObject() throws Exception {
        host.activate();
        open("Contacts");
        host.tap("New");
        host.waitFor(1500);
        assertTrue(host.top() instanceof DetailNewActivity);
        assertTrue(host.screen(), host.screen().contains("New Contact"));
    }

    /**
     * Opens a record from the current list, scrolls its detail down to the Related Lists section,
     * scrolls again and opens the named list, waiting for the record and for the list.
     */
    private void openRelatedList(String record, String list) throws InterruptedException {
        host.tap(record);
        host.waitFor(1500);
        host.scroll();
        host.tap("Related Lists");
        host.scroll();
        host.tap(list);
        host.waitFor(1500);
    }

    @Test
    public void aRelatedListShowsTheChildRecords() throws Exception {
        // A contact with no fields at all, added before activation so the device holds it; its id
        // is kept so its detail can be opened directly later on.
        String bare = host.server.store().apply("SFContact", new Store.Rec("SFContact", "Add", "x")).id;
        host.activate();
        open("Accounts");
        openRelatedList("Acme Ltd", "Contacts");
        assertTrue(host.top() instanceof RelatedListActivity);
        String s = host.screen();
        // The title joins the parent's name and the list's label, and only that account's contacts
        // appear, so a contact of another account must be absent.
        assertTrue(s, s.contains("Acme Ltd: Contacts") && s.contains("Carol Chen") && s.contains("Dan Diaz"));
        assertFalse(s, s.contains("Erin Evans"));

        // a record whose layout fields are all empty still shows its related lists
        host.open(DetailViewFragment.makeIntent(host.app, bare).getIntent());
        host.waitFor(1500);
        s = host.screen();
        assertTrue(s, s.contains("Related Lists") && s.contains("Cases"));
    }

    @Test
    public void aRelatedListsServerSearchBringsARecordOnlyTheServerHeld() throws Exception {
        host.activate();
        // Activation comes first, so this contact of the Globex account stays on the server only
        // until the related list's server search fetches it.
        Store.Rec onServer = new Store.Rec("SFContact", "Add", "x");
        onServer.fields.put("FirstName", "Hana");
        onServer.fields.put("LastName", "Hill");
        onServer.fields.put("AccountId", "001000000000002AAA");
        host.server.store().apply("SFContact", onServer);

        open("Accounts");
        openRelatedList("Globex Corp", "Contacts");
        String s = host.screen();
        assertTrue(s, s.contains("Erin Evans") && !s.contains("Hana Hill"));
        host.tap("search_on_server");
        // Polls up to 30 seconds for the server-only name; the request must select contacts by the
        // parent's account id, and the result keeps the local child while leaving out other
        // accounts' contacts.
        s = host.waitForText("Hana Hill", 30000);
        assertTrue(s, s.contains("Erin Evans") && s.contains("Hana Hill") && !s.contains("Carol Chen"));
        assertTrue(host.server.received().stream().anyMatch(m -> m.contains("SELECT * FROM Contact WHERE AccountId='001000000000002AAA'")));
    }

    @Test
    public void lineItemsShowThePricebookAndItsChangeDialog() throws Exception {
        host.activate();
        open("Opportunities");
        openRelatedList("Acme Ltd - 100 Widgets", "Products");
        String s = host.screen();
        // Only the products of the opportunity's price book are listed, each followed by a figure
        // in parentheses.
        assertTrue(s, s.contains("Standard Price Book") && s.contains("Widget - (100.0)") && !s.contains("Gadget"));
        host.tap("choose_pricebook");
        // Tapping the price book chooser first warns that a change deletes the opportunity's
        // products.
        assertTrue(host.screen(), host.screen().contains("Changing the price book deletes all products of this opportunity."));
        // Confirming the warning opens the reference picker, which lists the price books.
        host.tap("dialog_button_1");
        host.waitFor(1500);
        assertTrue(host.top() instanceof ReferencePickerActivity);
        s = host.screen();
        assertTrue(s, s.contains("All Price Books") && s.contains("Standard Price Book"));
        // The opportunity still has exactly one line item on the server, so merely opening the
        // picker deletes nothing.
        assertEquals(1, host.server.store().changedSince(-1).stream().filter(r -> r.table.equals("SFOpportunityLineItem")
                && "006000000000001AAA".equals(r.fields.get("OpportunityId"))).count());
    }
}
