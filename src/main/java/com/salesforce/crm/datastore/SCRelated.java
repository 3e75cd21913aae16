/*
 * Describes one related list: parent object, related object, the reference field linking them, a
 * label, display columns, a sort order and an icon. The constructor resolves the three core ids
 * through the factory, throwing when any is unknown, then decodes numbered column and sort keys
 * from the row into field paths. A field path is a dot-separated string whose all-digit parts are
 * field ids and whose other parts stay as names. The icon comes from the object owning the last
 * field in the first column, falling back to the parent object and then to a custom asset.
 */
package com.salesforce.crm.datastore;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.google.common.collect.Lists;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.TextUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCRelated extends SCIconBase {
    private static final Logger logger = AXMLog.getLogger(SCRelated.class);

    final private int relatedListId;

    final private SCObject object;
    final private SCObject relatedObject;

    final private SCField referenceField;
    final private String label;

    final private FieldPaths columns;
    final private List<SortDescriptor> sortOrder;

    final private Bitmap icon;

    SCRelated(AssetManager assetMgr, SCFactory factory, CursorHelper c) throws InvalidSchemaReferenceException {
        relatedListId = c.getInt("_id");
        object = factory.getSCObjectWithIdOrThrow(c.getInt("object"));
        relatedObject = factory.getSCObjectWithIdOrThrow(c.getInt("related"));
        referenceField = factory.getSCFieldWithIdOrThrow(c.getInt("field"));
        label = c.getString("label");

        // Columns must be decoded before decodeIcon runs, because the icon is derived from the
        // first column.
        columns = decodeColumns(factory, c);
        sortOrder = decodeSortOrder(factory, c);

        icon = decodeIcon(assetMgr, factory);
    }

    private FieldPaths decodeColumns(SCFactory factory, CursorHelper c) {
        List<String> columns = getVariableList(c, "c");
        FieldPaths result = new FieldPaths(columns.size());
        for (String cid : columns) {
            // Column ids count the columns kept so far, so a dropped path leaves no gap: if the
            // first raw entry is dropped, the second becomes ListColumn__1.
            FieldPath dcid = dereferenceFields(factory, cid, "ListColumn__" + (result.size() + 1));
            if (dcid != null && dcid.size() > 0) result.add(dcid);
        }
        return result;
    }

    private List<SortDescriptor> decodeSortOrder(SCFactory factory, CursorHelper c) {
        List<String> order = getVariableList(c, "s");
        List<SortDescriptor> result = Lists.newArrayListWithCapacity(order.size());
        for (String raw : order) {
            boolean ascending;
            // Each sort entry ends with + for ascending or - for descending, e.g. "42+" means
            // field 42 ascending; the suffix is stripped before the path is resolved.
            if (raw.endsWith("+")) ascending = true;
            else if (raw.endsWith("-")) ascending = false;
            else {
                // Entries after the first one without a direction suffix are ignored, and the
                // descriptors decoded so far are returned.
                logger.warning("cannot find ascending/decending flag for sort reference '" + raw + "'");
                return result;                    // return when we hit something unrecognizable
            }
            raw = raw.substring(0, raw.length() - 1);

            FieldPath o = dereferenceFields(factory, raw, null);
            // A path in which every part failed to resolve is skipped.
            if (o.size() <= 0) continue;

            // A single-element path becomes a plain field sort; longer paths sort through the
            // whole path.
            if (o.size() == 1) {
                SCField f = o.getPath().get(0).getField();
                result.add(new SortDescriptorImpl(f, ascending));
            } else {
                result.add(new FieldPathSortDescriptor(o, ascending));
            }
        }
        return result;
    }

    static FieldPath dereferenceFields(SCFactory factory, String raw, String id) {
        // Splits on literal dots; e.g. "12.Name" becomes the field with id 12 followed by the name
        // element Name.
        String path[] = raw.split("\\.");
        List<FieldPathElement> result = Lists.newArrayListWithCapacity(path.length);
        for (String p : path) {
            if (TextUtil.isAllDigits(p)) {
                try {
                    SCField f = factory.getSCFieldWithIdOrThrow(Integer.valueOf(p));
                    result.add(new FieldPathElement(f));
                } catch (InvalidSchemaReferenceException e) {
                    // An id the factory cannot resolve is logged and left out, so the returned
                    // path can be shorter than the raw string, or empty.
                    logger.log(Level.WARNING, "Unable deference field '" + p + "' in fieldpath '" + raw + "'", e);
                }
            } else {
                result.add(new FieldPathElement(p));
            }
        }
        return new FieldPath(id, result);
    }

    /**
     * Reads key1, key2 and so on in order until the first missing key; null or empty values are
     * skipped without stopping the scan, so c1 and c3 set with c2 empty yields two entries.
     */
    private List<String> getVariableList(CursorHelper c, String key) {
        List<String> result = Lists.newArrayListWithCapacity(4);
        int column_index = 1;
        while (true) {
            String colkey = key + column_index;
            if (!c.hasKey(colkey)) break;
            String val = c.getString(colkey);
            if (val != null && val.length() > 0) {
                result.add(val);
            }
            column_index += 1;
        }
        return result;
    }

    private Bitmap decodeIcon(AssetManager assetMgr, SCFactory factory)
            throws InvalidSchemaReferenceException {
        SCField f = null;
        /*
         * Find relevant field looking at elements in reverse order.
         * When first field is found that is our target field.
         */
        if (columns.size() > 0) {
            FieldPath b = columns.get(0);
            for (FieldPathElement field : Lists.reverse(b.getPath())) {
                if (field.isField()) {
                    f = field.getField();
                    break;
                }
            }
        }
        // With no columns, or no field element in the first column, the parent object's icon is
        // used; otherwise the icon comes from the object owning the found field, and an unknown
        // object id throws.
        SCObject o = f == null ? object : factory.getSCObjectWithIdOrThrow(f.getObjectId());
        Bitmap result = o.getIcon();
        if (result == null) {
            // An object without its own icon gets the custom asset.
            result = loadIcon(assetMgr, "custom");
        }
        return result;
    }

    public int getRelatedListId() {
        return relatedListId;
    }

    public SCObject getObject() {
        return object;
    }

    public SCObject getRelatedObject() {
        return relatedObject;
    }

    public SCField getReferenceField() {
        return referenceField;
    }

    public String getLabel() {
        return label;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public FieldPaths getColumns() {
        return columns;
    }

    public List<SortDescriptor> getSortOrder() {
        return sortOrder;
    }
}
