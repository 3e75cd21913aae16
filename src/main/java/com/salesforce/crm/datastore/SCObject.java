/*
 * Represents one schema object built from a schema-database row. Its identity fields and flag bits
 * are read once in the constructor, while its field map, name field and behaviour are built on
 * first use and then cached. Every field lookup goes through getFields, which queries the SCFields
 * table for this object's id, drops reference fields that point nowhere, reports the kept fields
 * to the schema factory and freezes the map. Name SQL, sort order, filters, list columns, adapters
 * and forms are delegated to an ObjectBehaviour, chosen from the custom flag and the object name.
 */
package com.salesforce.crm.datastore;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.salesforce.crm.db.CursorHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SCObject extends SCIconBase implements SchemaConstants {
    public enum Flag {
        CustomObject(0), Queryable(1), Layoutable(2), Deletable(3),
        Creatable(4),
        Searchable(5), Updatable(6), Undeletable(7),
        Retrievable(8), Activatable(9),
        Replicatable(10),
        LookupLayout(15), Mergable(16), Followable(17), NoAccess(18),
        SignatureCapture(19);

        /**
         * Single-bit mask for this flag within the object's packed flags integer.
         */
        protected final int mask;

        Flag(int bitIndex) {
            // Each constant's number is a bit position, so CustomObject(0) gives mask 1 and
            // Creatable(4) gives mask 16; positions 11 to 14 are not assigned to any constant.
            this.mask = (1 << bitIndex);
        }
    }

    public enum FilterUsage {
        ListView, GlobalSearch, SingleTypeSearch;

        boolean isAnySearch() {
            return this == GlobalSearch || this == SingleTypeSearch;
        }

        boolean isListView() {
            return this == ListView;
        }
    }

    final private DatabaseManager databases;
    final private int objectId;
    final private String name;
    final private String table;
    final private String label;
    final private String plural;
    final private String prefix;
    final private int flags;
    final private Bitmap icon;
    /**
     * Null until getObjectBehaviour first runs; that call chooses the behaviour and it is reused
     * afterwards.
     */
    private ObjectBehaviour objectBehaviour;
    /**
     * Null until getFields first succeeds; afterwards an unmodifiable map keyed by field name.
     */
    private Map<String, SCField> fields;
    private SCField nameField;
    /**
     * Replaced on each getCustomViews call.
     */
    private List<CustomView> customViews;

    SCObject(AssetManager assetMgr, DatabaseManager databases, CursorHelper c) {
        this.databases = databases;
        name = c.getString("name");
        label = c.getString("label");
        plural = c.getString("plural");
        prefix = c.getString("prefix");
        flags = c.getInt("flags");
        objectId = c.getInt("_id");
        icon = loadIcon(assetMgr, c, "iconname", "icon");
        // The data table name is the object name with an SF prefix, e.g. Account becomes
        // SFAccount.
        table = "SF" + name;
    }

    /*
     * Object Metadata
     */
    public int getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return table;
    }

    public String getLabel() {
        return label;
    }

    public String getPlural() {
        return plural;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getFlags() {
        return flags;
    }

    public Bitmap getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /*
     * Flag handling
     */
    public boolean hasFlag(Flag flag) {
        // Worked example: flags 17 (bits 0 and 4) tested for Creatable (mask 16) gives 17 & 16 =
        // 16, so true; tested for Deletable (mask 8) gives 0, so false.
        return (flags & flag.mask) != 0;
    }

    /**
     * True only when every given flag is set; with no arguments the loop never runs and the result
     * is true.
     */
    public boolean hasFlags(Flag... bits) {
        for (Flag bit : bits) {
            if (!hasFlag(bit)) {
                return false;
            }
        }

        return true;
    }

    /*
     * Salesforce standard object specifics
     */
    public boolean isObject(StandardObject obj) {
        /* this is a conservative check: custom objects never match a
         * standard object. This relies on the fact that these objects
         * have the custom flag set, so the following check fails.
         */
        return !hasFlag(Flag.CustomObject) && getName().equals(obj.toString());
    }

    public boolean isActivity() {
        // Both checks go through isObject, so a custom object named Event or Task is never treated
        // as an activity.
        return isObject(StandardObject.Event) || isObject(StandardObject.Task);
    }

    public boolean isClonable() {
        // The Creatable bit is checked first, so for non-creatable objects the behaviour is not
        // consulted or built here.
        return (hasFlag(Flag.Creatable) &&
                getObjectBehaviour().isClonable());
    }

    /*
     * Fields
     */
    public Map<String, SCField> getFields() {
        // The query, filtering and factory notification below run only on the first successful
        // call; later calls return the same unmodifiable map.
        if (fields == null) {
            CursorHelper cursor = databases.getSchemaDb().query(
                    "select * from SCFields where object=?",
                    String.valueOf(objectId));
            // Two indexes of the same kept fields, one by id for the schema factory and one by
            // name for this object; a later row with a repeated name replaces the earlier one in
            // the name map.
            Map<Integer, SCField> result_ids = Maps.newHashMap();
            Map<String, SCField> result = Maps.newHashMap();
            try {
                while (cursor.moveToNext()) {
                    SCField f = new SCField(databases, cursor);
                    if (!isRoadToNowhere(f)) {
                        result.put(f.getName(), f);
                        result_ids.put(f.getFieldId(), f);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if building an SCField throws; in
                // that case fields stays null and the next call queries again.
                cursor.close();
            }
            // Only fields that passed the dangling-reference filter are reported to the factory.
            databases.getSchemaFactory().loadedFields(result_ids);
            fields = Collections.unmodifiableMap(result);
        }
        return fields;
    }

    //extra checks to make sure no dangling references are added
    private boolean isRoadToNowhere(SCField f) {
        // A field is dropped when it is a reference with no target objects, except RecordTypeId,
        // which is kept even without targets.
        return f.getType() == SCField.FieldType.Reference &&
                f.getReferences().size() == 0 &&
                !f.getName().equals("RecordTypeId");

    }

    public SCField getNameField() {
        // Cached only when non-null; if the behaviour finds no name field, the lookup repeats on
        // every call.
        if (nameField == null) {
            nameField = getObjectBehaviour().getNameField(getFields());
        }
        return nameField;
    }

    /**
     * Scans the cached field map, so the result order follows the hash map's iteration order, not
     * the order of the schema rows.
     */
    public List<SCField> getFieldsOfType(SCField.FieldType type) {
        List<SCField> result = Lists.newArrayList();
        Collection<SCField> fields = getFields().values();
        for (SCField f : fields) {
            if (f.getType() == type) {
                result.add(f);
            }
        }
        return result;
    }

    public List<SCField> getFieldsWithFlag(SCField.Flag flag) {
        List<SCField> result = Lists.newArrayList();
        Collection<SCField> fields = getFields().values();
        for (SCField f : fields) {
            if (f.hasFlag(flag)) {
                result.add(f);
            }
        }
        return result;
    }

    public boolean hasFieldsWithFlag(SCField.Flag flag) {
        Collection<SCField> fields = getFields().values();
        for (SCField f : fields) {
            if (f.hasFlag(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans all fields because the map is keyed by name; returns null when no kept field has this
     * id, including fields dropped as dangling references.
     */
    public SCField getFieldWithId(int field_id) {
        Collection<SCField> fields = getFields().values();
        for (SCField f : fields) {
            if (f.getFieldId() == field_id) {
                return f;
            }
        }
        return null;
    }

    /*
     * Generic object handling
     */

    public String getNameForDbRecord(ValueProvider<String> vals) {
        SCField nameField = getNameField();
        // An object with no name field yields an empty string rather than null; otherwise the
        // provider is asked for the value under the name field's API name.
        return nameField == null ? "" : vals.get(nameField.getName());
    }

    public String getNameFieldSQL(String parent_table) {
        return getObjectBehaviour().getNameFieldSql(databases.getContext(),
                this, databases.getSchemaFactory(), parent_table);
    }

    public String getDefaultNameIfNil() {
        return getObjectBehaviour().getDefaultNameIfNil(databases.getContext());
    }

    public List<SortDescriptor> getSortOrder() {
        return getObjectBehaviour().getSortOrder(getFields(),
                databases.getSchemaFactory());
    }

    public String getDefaultSQLFilter(String parent_table, FilterUsage usage) {
        return getObjectBehaviour().getDefaultSQLFilter(getFields(),
                parent_table, usage);
    }

    public FieldPaths getListViewDisplayColumns() {
        return getObjectBehaviour().getListViewDisplayColumns(getFields());
    }

    public FieldPaths getListViewSupportColumns() {
        return getObjectBehaviour().getListViewSupportColumns(getFields());
    }

    Class<? extends SObject> getSObjectClass() {
        return getObjectBehaviour().getSObjectClass();
    }

    public String getSOSLSearchObjectExpr(FilterUsage usage) {
        return getObjectBehaviour().getSOSLSearchObjectExpr(this, usage);
    }

    public CursorAdapter makeDefaultAdapter(Context ctxt, FieldPaths columns,
            Cursor c) {
        return getObjectBehaviour().makeDefaultAdapter(databases, ctxt,
                this, columns, c);
    }

    public boolean canHaveAssignmentRules() {
        return getObjectBehaviour().canHaveAssignmentRules();
    }

    public boolean hasAttachments() {
        boolean result = false;
        // Attachment support is read from the schema: true only if an Attachment object exists and
        // its ParentId reference field lists this object among its targets.
        SCObject o = databases.getSchemaFactory().getSCObjectNamed("Attachment");
        if (o != null) {
            SCField f = o.getFields().get("ParentId");
            if (f != null && f.getType() == SCField.FieldType.Reference) {
                result = f.getReferences().contains(this);
            }
        }

        return result;
    }

    public SCForm makeSCForm(DatabaseManager db, CursorHelper c) {
        return getObjectBehaviour().makeSCForm(db, c, this);
    }

    protected ObjectBehaviour getObjectBehaviour() {
        if (objectBehaviour == null) {
            // Custom objects always get the default behaviour; standard objects use the behaviour
            // attached to the StandardObject constant with the same name.
            if (hasFlag(Flag.CustomObject)) {
                objectBehaviour = new ObjectBehaviour.Default(name);
            } else {
                try {
                    StandardObject so = StandardObject.valueOf(name);
                    objectBehaviour = so.behaviour;
                } catch (IllegalArgumentException e) {
                    // valueOf throws for a name with no StandardObject constant, so an unknown
                    // standard object falls back to the default behaviour instead of failing.
                    objectBehaviour = new ObjectBehaviour.Default(name);
                }
            }
        }
        return objectBehaviour;
    }

    /**
     * Not cached: every call runs a fresh query against SCCustomViews keyed by this object's table
     * name and builds new CustomView instances.
     */
    public Collection<CustomView> getCustomViews() {
        List<CustomView> result = Lists.newArrayList();
        CursorHelper cursor = databases.getSchemaDb().query(
                "select * from SCCustomViews where db=?", getTableName());
        try {
            while (cursor.moveToNext()) {
                result.add(new CustomView(databases.getSchemaDb(), cursor, this));
            }
        } finally {
            cursor.close();
        }

        customViews = result;

        return customViews;
    }

}
