package com.salesforce.crm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.PasscodeManager;
import com.salesforce.crm.Uris;
import com.salesforce.crm.activities.detail.SerializerUtil;
import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.udas.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Server search results keep each record serialized in _SearchResults.dbrecord; the list columns
 * the search query does not select are read from that record, and the rows join the local ones
 * in one merge cursor, as the object list does it. Also the link and number rules of Uris.
 */
@RunWith(RobolectricTestRunner.class)
public class SerializedRecordCursorHelperTest {

    /** The object list's server results query. */
    private static final String SERVER_RESULTS_QUERY =
            "select ROWID as _id, PkId as Id, 0 as ListColumn__FksFollowed, dbrecord "
                    + "from _SearchResults where searchId=?";

    @Test
    public void serverResultRowsServeListColumnsFromTheirRecord() throws Exception {
        CrmMobileApp app = (CrmMobileApp) RuntimeEnvironment.getApplication();
        PasscodeManager passcode = app.getPasscodeManager();
        passcode.unlock("1234");
        DatabaseManager mgr = new DatabaseManager(passcode, app);

        // An Opportunity type: name field, CloseDate shown second, Probability and Amount as
        // support columns.
        Database schema = mgr.getSchemaDb();
        schema.execSQL("insert into SCObjects (_id, name, label, plural, prefix, flags) values (?,?,?,?,?,?)",
                1, "Opportunity", "Opportunity", "Opportunities", "006", 0);
        String fieldSql = "insert into SCFields (_id, object, name, label, flags, type) values (?,?,?,?,?,?)";
        schema.execSQL(fieldSql, 1, 1, "Id", "Id", 0, "id");
        schema.execSQL(fieldSql, 2, 1, "Name", "Name", 4, "string");
        schema.execSQL(fieldSql, 3, 1, "CloseDate", "Close Date", 0, "date");
        schema.execSQL(fieldSql, 4, 1, "Amount", "Amount", 0, "currency");
        schema.execSQL(fieldSql, 5, 1, "Probability", "Probability", 0, "percent");
        SCObject opportunity = mgr.getSchemaFactory().getSCObjectNamed("Opportunity");

        String id = "006000000000001AAA";
        Record r = new Record(id, Record.Operation.Update,
                "Name", "Big Deal", "CloseDate", "2012-03-05", "Amount", "1500.5");
        mgr.getDataDb().execSQL("INSERT INTO _SearchResults (pkId, Id, searchId, name, dbrecord) values (?,?,?,?,?)",
                id + "-42", id, "42", "Big Deal", SerializerUtil.serialize(r));

        CursorHelper local = mgr.getDataDb().query(
                "select 1 as _id, ? as Id, 1 as ListColumn__FksFollowed, ? as ListColumn__1", "006000000000002AAA", "Local Deal");
        CursorHelper server = mgr.getDataDb().query(SERVER_RESULTS_QUERY, "42");
        SerializedRecordCursorHelper ch = new SerializedRecordCursorHelper(server, "dbrecord", opportunity, null);
        EasyMergeCursor mc = new EasyMergeCursor(new EasyCursor[] { local, ch });
        try {
            assertEquals(2, mc.getCount());

            assertTrue(mc.moveToFirst());
            assertEquals("Local Deal", mc.getString(mc.getColumnIndex("ListColumn__1")));

            assertTrue(mc.moveToNext());
            // the row's Id is the search result's key, which the detail screen loads by
            assertEquals(id + "-42", mc.getString("Id"));
            assertFalse(mc.getBoolean("ListColumn__FksFollowed"));
            assertEquals("Big Deal", mc.getString(mc.getColumnIndex("ListColumn__1")));
            assertEquals(1330905600000L, mc.dateValue("ListColumn__2").getTimeInMillis());
            assertEquals(1500.5, mc.doubleValue("Amount"), 0.0);
            // absent from the record: SQL NULL, as a data table row would give
            assertTrue(mc.hasKey("Probability"));
            assertNull(mc.doubleValue("Probability"));
        } finally {
            mc.close();
        }
    }

    @Test
    public void urisNormalizeNumbersAndTellServerLinks() {
        assertEquals("4155551212", Uris.normalizeTel("(415) 555-1212"));
        assertEquals("+14155551212", Uris.normalizeTel("+1 415.555.1212"));
        assertEquals(Uris.normalizeTel("415-555-1212"), Uris.normalizeTel("415 555 1212"));

        assertTrue(Uris.isSfdc(Uri.parse("/apex/MyPage")));
        assertTrue(Uris.isSfdc(Uri.parse("https://na1.salesforce.com/006000000000001")));
        assertTrue(Uris.isSfdc(Uri.parse("https://c.na1.visual.force.com/apex/MyPage")));
        assertFalse(Uris.isSfdc(Uri.parse("http://www.example.com/")));
        assertFalse(Uris.isSfdc(Uri.parse("https://salesforce.com.example.com/")));

        // the external link form opens the record's page through the server
        Uri page = Uris.urlFromLink(Uri.parse("salesforce.com:///006000000000001"));
        assertEquals("/006000000000001", page.toString());
        assertTrue(Uris.isSfdc(page));
        assertNull(Uris.urlFromLink(Uri.parse("http://www.example.com/")));
    }
}
