/*
 * Loads schema metadata (applications, version, tabs, objects, fields, related lists) from the
 * schema database and reads user preferences. Tabs, objects, version and fields are cached lazily
 * after their first query until resetCache drops them. Each cursor is closed in a finally block.
 * Field lookups go through the object map: the owning object is found and asked for the field, and
 * SCObject can push whole field maps in through loadedFields. Form lookups are delegated to
 * SCFormFactory.
 */
package com.salesforce.crm.datastore;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCFactory {

    public enum NameOrder { FirstName_LastName, LastName_FirstName }

    public enum LogACall { ASK, ALL, NEVER }
    
    public static final String PREF_NAME_SORT_ORDER = "name_sort_order";
    public static final String PREF_NAME_DISPLAY_ORDER = "name_display_order";
    public static final String PREF_LOG_CALLS = "log_call";
    public static final String PREF_LOG_CALLS_AS = "log_call_as";

    private static final Logger logger = AXMLog.getLogger(SCFactory.class);

    private final DatabaseManager databases;
    private final SharedPreferences preferences;
    private final SCFormFactory formFactory;
    private Map<String, SCObject> scobjects;
    private Map<Integer, SCField> scfields;
    private List<SCTab> tabs;
    private SCVersion version;

    SCFactory(DatabaseManager mgr) {
        databases = mgr;
        formFactory = new SCFormFactory(mgr);
        // Preferences come from the application context, so every instance reads the same default
        // preference store.
        preferences = PreferenceManager.getDefaultSharedPreferences(mgr.getContext().getApplicationContext());
        scfields = Maps.newHashMap();
    }

    public void resetCache() {
        scobjects = null;
        tabs = null;
        version = null;
        // The field map is cleared in place rather than nulled, because loadedFields and the field
        // lookup write into it unconditionally.
        scfields.clear();
    }
    
    // SCApplications
    
    public List<SCApplication> getApplications() {
        // Not cached, so each call queries again and returns a new list.
        List<SCApplication> apps = Lists.newArrayList();
        CursorHelper c = databases.getSchemaDb().query("select * from SCApplications");
        try {
            while(c.moveToNext()) {
                apps.add(new SCApplication(c));
            }
        }
        finally {
            c.close();
        }
        return apps;
    }
    
    // SCVersion
    
    public SCVersion getVersion() {
        if(version == null) {
            CursorHelper c = databases.getSchemaDb().query("select * from SCVersion");
            try {
                // Only the first row is used, and if the table is empty version stays null, so the
                // query reruns on every call.
                if(c.moveToFirst()) {
                    version = new SCVersion(c);
                }
            }
            finally {
                c.close();
            }
        }
        return version;
    }

    // SCTab

    public List<SCTab> getAllTabs() {
        if(tabs == null) {
            CursorHelper c = databases.getSchemaDb().query(
                    "select t.*, o.name as objectName from SCTabs t left outer join SCObjects o on t.object = o._id order by t._order");
            List<SCTab> res = Lists.newArrayList();
            try {
                while(c.moveToNext()) {
                    res.add(new SCTab(databases.getContext().getAssets(), c));
                }
            }
            finally {
                c.close();
            }

            // Cached as unmodifiable, so callers cannot change the shared list.
            tabs = Collections.unmodifiableList(res);
        }
        return tabs;
    }

    public SCTab getTabWithId(int tabId) {
        for(SCTab tab : getAllTabs()) {
            if(tab.getTabId() == tabId) return tab;
        }

        return null;
    }

    // SCObject

    public Map<String, SCObject> getAllObjects() {
        if(scobjects == null) {
            Map<String, SCObject> res = Maps.newHashMap();
            CursorHelper c = databases.getSchemaDb().query("select * from SCObjects");
            try {
                while(c.moveToNext()) {
                    SCObject o = new SCObject(databases.getContext().getAssets(), databases, c);
                    // Keys are lower-cased, which makes getSCObjectNamed case-insensitive. Names
                    // differing only in case would collide, and the later row wins.
                    res.put(o.getName().toLowerCase(), o);
                }
            }
            finally {
                c.close();
            }

            scobjects = Collections.unmodifiableMap(res);
        }
        return scobjects;
    }

    public SCObject getSCObjectNamed(String name) {
        return getAllObjects().get(name.toLowerCase());
    }

    public SCObject getSCObjectNamedOrThrow(String name) throws InvalidSchemaReferenceException {
        SCObject o = getSCObjectNamed(name);
        if(o == null) {
            throw new InvalidSchemaReferenceException("Unable to locate an SCObject named '" + name + "'");
        }

        return o;
    }

    public SCObject getSCObjectWithIdOrThrow(int id) throws InvalidSchemaReferenceException {
        // Linear scan over the cached objects, since the map is keyed by name, not id.
        for(SCObject o : getAllObjects().values()) {
            if(o.getObjectId() == id) return o;
        }

        throw new InvalidSchemaReferenceException("Unable to locate an SCObject with Id '" + id + "'");
    }

    public SCObject getSCObjectWithPrefix(String idOrPrefix) {
        // Only the first three characters are compared, so a full record id resolves to its
        // object. Example: "abc123" is cut to "abc", while shorter strings are compared whole.
        if(idOrPrefix.length() > 3) idOrPrefix = idOrPrefix.substring(0, 3);

        for(SCObject object : getAllObjects().values()) {
            if(idOrPrefix.equals(object.getPrefix())) return object; 
        }

        return null;
    }

    public SCObject getSCObjectWithPrefixOrThrow(String prefix) throws InvalidSchemaReferenceException {
        SCObject o = getSCObjectWithPrefix(prefix);
        if(o == null) {
            throw new InvalidSchemaReferenceException("Unable to locate an SCObject with prefix '" + prefix + "'");
        }

        return o;
    }

    public SCObject getSCObjectWithTableOrThrow(String tableName) throws InvalidSchemaReferenceException {
        for(SCObject o : getAllObjects().values()) {
            if(tableName.equals(o.getTableName())) return o;
        }

        throw new InvalidSchemaReferenceException("Unable to locate an SCObject with tableName '" + tableName + "'");
    }

    public boolean hasSCObjectWithName(String name) {
        return getSCObjectNamed(name) != null;
    }

    public boolean hasAnySCObjectWithFlag(SCField.Flag flag) {
        for(SCObject o : getAllObjects().values()) {
            if(o.hasFieldsWithFlag(flag)) return true;
        }
        return false;
    }

    public boolean isIdOfType(String id, String objectType) {
        SCObject type = getSCObjectNamed(objectType);
        // A null id or an unknown type name yields false instead of throwing.
        return type != null && id != null && id.startsWith(type.getPrefix());
    }

    // SCField

    void loadedFields(Map<Integer, SCField> objectFields) {
        // Called with an object's field map so later id lookups hit the cache without a query.
        scfields.putAll(objectFields);
    }

    public SCField getSCFieldWithIdOrThrow(int fieldId) throws InvalidSchemaReferenceException {
        SCField cached = scfields.get(fieldId);
        if(cached == null) {
            // TODO: try to reduce this query
            int objId = (int)QueryHelper.countQuery(databases.getSchemaDb(), -1, "select object from SCFields where _id=?", String.valueOf(fieldId));
            if(objId == -1) throw new InvalidSchemaReferenceException("Unable to local an SCField with Id '" + fieldId + "'");
            SCObject o = getSCObjectWithIdOrThrow(objId);
            SCField f = o.getFieldWithId(fieldId);
            // A missing field is not cached and null is returned, so that case repeats the query
            // on each call.
            if(f != null) scfields.put(fieldId, f);
            cached = f;
        }
        return cached;
    }

    // SCForm

    public SCForm getFormForSObject(SObject obj, SCObject type) {
        return formFactory.loadFormForSObject(obj, type);
    }

    public SCForm getMasterForm(SCObject type) {
        return formFactory.loadMasterForm(type);
    }

    public SCForm getDefaultForm(SCObject type) {
        return formFactory.loadDefaultForm(type);
    }

    public List<SCForm> getAvailableForms(SCObject type) {
        return formFactory.loadAvailableForms(type);
    }

    public SCForm getForm(SCObject type, int formId) {
        // Delegates to the form factory using its method as spelled.
        return formFactory.laodFormWithId(type, formId);
    }

    // SCRelated

    public SCRelated getSCRelated(int id) {
        CursorHelper c = databases.getSchemaDb().query("select * from SCRelated where _id=?", String.valueOf(id));
        try {
            if(c.moveToNext()) {
                // Only the first matching row is used, and a schema reference error is logged and
                // turns into a null result.
                return new SCRelated(databases.getContext().getAssets(), this, c);
            }
        } catch (InvalidSchemaReferenceException e) {
            logger.log(Level.WARNING, "Unable to load SCRelated with id " + id, e);
        } finally {
            c.close();
        }
        return null;
    }

    public List<SCRelated> getSCRelated(SCObject type, SCForm form) {
        return getSCRelated(type, form.getFormId());
    }

    public List<SCRelated> getSCRelated(SCObject type, int formId) {
        CursorHelper c = databases.getSchemaDb().query("select * from SCRelated where object=? and form=?", String.valueOf(type.getObjectId()), String.valueOf(formId));
        List<SCRelated> res = Lists.newArrayList();
        try {
            while(c.moveToNext()) {
                res.add(new SCRelated(databases.getContext().getAssets(), this, c));
            }
        } catch (InvalidSchemaReferenceException e) {
            // The cursor still sits on the failing row, so its _id is logged. Loading stops there,
            // and rows read before it stay in the returned list.
            logger.log(Level.WARNING, "Unable to load SCRelated with id " + c.getString("_id") + " for object " + type.getName(), e);
        } finally {
            c.close();
        }
        return res;
    }

    // Preferences

    public NameOrder getNameSortOrderPreference() {
        return getNameOrder(PREF_NAME_SORT_ORDER, "LF");
    }

    public NameOrder getNameDisplayOrderPreference() {
        return getNameOrder(PREF_NAME_DISPLAY_ORDER, "FL");
    }

    private NameOrder getNameOrder(String key, String defaultVal) {
        String val = preferences.getString(key, defaultVal);
        // Any stored value other than "LF" means first-then-last, and the defaults differ: sort
        // order falls back to LF, display order to FL.
        return val.equals("LF") ? NameOrder.LastName_FirstName : NameOrder.FirstName_LastName;
    }

    public LogACall getLogACallPreference() {
        String v = preferences.getString(PREF_LOG_CALLS, LogACall.ASK.name());
        // valueOf throws IllegalArgumentException if the stored string is not exactly one of ASK,
        // ALL or NEVER.
        return LogACall.valueOf(v);
    }

    public boolean canLogACall() {
        SCObject t = getLogACallAsTypePreference();
        // Requires both a resolvable call-log type and the Creatable flag on that object.
        return t != null && t.hasFlag(SCObject.Flag.Creatable);
    }

    public SCObject getLogACallAsTypePreference() {
        String pref = preferences.getString(PREF_LOG_CALLS_AS, "Task");
        SCObject t = getSCObjectNamed(pref);
        // Fallback chain: the preferred type, then Task, then Event. The method returns null only
        // when none exists in the schema.
        if(t == null) {
            t = getSCObjectNamed("Task");
            if(t == null) {
                t = getSCObjectNamed("Event");
            }
        }
        return t;
    }
}
