/*
 * Runs the app's first start from the launcher. Each test either launches EulaActivity, accepts
 * and signs in through the activation screen, or jumps straight to an activated app with
 * host.activate. The tests then check the sign-in errors, the passcode creation rules followed by
 * the data download, or the home screen grid. Results are checked against the screen text and also
 * against host.server's store, whose records must each reach the device database.
 */
package com.salesforce.crm.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.salesforce.crm.R;
import com.salesforce.crm.activities.home.HomeScreenActivity;
import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.db.QueryHelper;

import host.HostTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Sign-in, passcode creation with activation, and the home screen, each from the launcher. */
public class ActivationJobsTest extends HostTest {
    /**
     * Formats a string resource through the app's own context, so the asserts compare against the
     * text the app shows rather than fixed English.
     */
    private String text(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private void signIn(String user, String password) throws InterruptedException {
        host.type("activate_username", user);
        host.type("activate_password", password);
        host.tap("activation_activate_button");
        // Waits up to a minute for the app to go quiet, because the screen changes only after the
        // server answers the sign-in.
        host.waitQuiet(60000);
    }

    @Test
    public void signInNeedsAnAtAndTheServersPasswordCheck() throws Exception {
        host.launch(EulaActivity.class);
        host.tap("Accept");
        host.type("activate_username", "alice");
        host.type("activate_password", "test1234");
        // A user name without an at sign keeps the button disabled, even with a password typed.
        assertFalse(host.find("activation_activate_button").isEnabled());

        // A wrong password keeps the app on ActivationActivity and shows the credentials error.
        signIn("alice@example.com", "wrong");
        assertTrue(host.top() instanceof ActivationActivity);
        assertTrue(host.screen(), host.screen().contains(text(R.string.ERROR_MSG_INVALID_CREDENTIALS)));

        signIn("alice@example.com", "test1234");
        assertTrue(host.screen(), host.screen().contains(text(R.string.passcode_create_title)));
        assertTrue(host.screen(), host.screen().contains(text(R.string.passcode_create_instr)));
    }

    @Test
    public void passcodeCreationActivatesAndDownloadsTheData() throws Exception {
        host.launch(EulaActivity.class);
        host.tap("Accept");
        signIn("alice@example.com", "test1234");

        // Two digits are under the minimum of four, and the app reports this in a toast rather
        // than on the screen.
        host.enterPasscode("12");
        assertEquals(text(R.string.passcode_min_length, 4), ShadowToast.getTextOfLatestToast());
        host.enterPasscode("1234");
        assertTrue(host.screen(), host.screen().contains(text(R.string.passcode_confirm_instr)));
        // A confirmation that does not match shows the mismatch error and returns to the first
        // prompt.
        host.enterPasscode("5678");
        assertTrue(host.screen(), host.screen().contains(text(R.string.passcodes_dont_match)));
        assertTrue(host.screen(), host.screen().contains(text(R.string.passcode_create_instr)));
        // After the mismatch, the first entry is typed again and then confirmed, and only then
        // does the download start.
        host.enterPasscode("1234");
        host.enterPasscode("1234");
        assertTrue(host.screen(), host.screen().contains(text(R.string.activation_downloading)));

        // Two minutes covers the whole download before the status and the database are read.
        host.waitQuiet(120000);
        assertEquals(IActivationStatus.Status.Activated, ActivationStatus.getInstance(host.app).getStatus());
        Database db = host.service.getDatabaseManager().getDataDb();
        // Each record the store returns for changedSince(-1) must appear exactly once, by Id, in
        // the device table of the same name.
        List<Store.Rec> recs = host.server.store().changedSince(-1);
        assertFalse(recs.isEmpty());
        for (Store.Rec r : recs) {
            assertEquals(r.table + " " + r.id, 1, QueryHelper.countQuery(db, 0, "select count(*) from " + r.table + " where Id=?", r.id));
        }
    }

    @Test
    public void homeScreenShowsTheSchemasTabsAndTheLastSync() throws Exception {
        host.activate();
        assertTrue(host.screen(), host.top() instanceof HomeScreenActivity);

        List<String> expected = new ArrayList<>();
        expected.add(text(R.string.tab_label_bookmarks));
        expected.add(text(R.string.tab_label_recent));
        expected.add(text(R.string.tab_label_search));
        // The schema's own tabs are the store's SCTabs rows in the store's order, and they follow
        // the three fixed tabs.
        for (Store.Rec r : host.server.store().schema()) {
            if (r.table.equals("SCTabs")) {
                expected.add(r.fields.get("label"));
            }
        }
        GridView grid = (GridView) host.find("gridview");
        ListAdapter adapter = grid.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each cell from the adapter rather than from the grid's children, so cells
            // that are not laid out are read too.
            View cell = adapter.getView(i, null, grid);
            labels.add(((TextView) cell.findViewById(R.id.tab_label)).getText().toString());
        }
        // Only the head and the tail are pinned down: the fixed tabs and the schema tabs first,
        // Help and System last, and anything between is left free.
        assertEquals(expected, labels.subList(0, expected.size()));
        assertEquals(List.of(text(R.string.tab_label_help), text(R.string.tab_label_system)),
                labels.subList(labels.size() - 2, labels.size()));

        // A fresh activation shows its last sync as just now.
        assertEquals(text(R.string.last_synced_header, text(R.string.just_now)),
                ((TextView) host.find("last_synced_label")).getText().toString());
    }
}
