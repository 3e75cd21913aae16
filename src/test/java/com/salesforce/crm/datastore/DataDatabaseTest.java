package com.salesforce.crm.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.PasscodeManager;
import com.salesforce.crm.db.QueryHelper;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data and schema databases open through the keyed helper, get their tables, take a schema
 * write through the shadow copy and answer queries.
 */
@RunWith(RobolectricTestRunner.class)
public class DataDatabaseTest {

    @Test
    public void dataAndSchemaDatabasesOpenAndAnswerQueries() throws Exception {
        CrmMobileApp app = (CrmMobileApp) RuntimeEnvironment.getApplication();
        PasscodeManager passcode = app.getPasscodeManager();
        passcode.unlock("1234");
        DatabaseManager mgr = new DatabaseManager(passcode, app);

        Database data = mgr.getDataDb();
        assertTrue(data.isOpen());
        assertTrue(QueryHelper.tableExists(data, "_Schema"));
        assertTrue(QueryHelper.tableExists(data, "_IdMap"));

        // schema.db is created with the handlers' tables and recorded as the active schema
        assertTrue(QueryHelper.tableExists(mgr.getSchemaDb(), "SCObjects"));
        assertEquals("schema.db", QueryHelper.stringQuery(data, null, "select name from _Schema where isActive=1"));

        List<Field> fields = Lists.<Field>newArrayList(new PkField(), new FieldImpl("name", ColumnType.TEXT));
        final Map<String, String> rec = ImmutableMap.of("1", "7", "name", "Account");
        DbHelpers.insert(mgr.getWritableSchemaDb(), "SCObjects", fields, new ValueProvider<String>() {
            public boolean hasKey(String key) { return rec.containsKey(key); }
            public String get(String key) { return rec.get(key); }
        });
        mgr.commitSchemaWrites();

        // the shadow copy is now the active schema, and the reopened data db says so
        String active = QueryHelper.stringQuery(mgr.getDataDb(), null, "select name from _Schema where isActive=1");
        assertTrue(active.startsWith("schema.db."));
        assertEquals("Account", QueryHelper.stringQuery(mgr.getSchemaDb(), null, "select name from SCObjects where _id=?", "7"));

        try {
            mgr.getDataDb().query("select * from NoSuchTable");
            fail();
        } catch (DatabaseException expected) {
        }
        mgr.close();
    }
}
