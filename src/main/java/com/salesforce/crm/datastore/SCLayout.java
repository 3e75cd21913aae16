package com.salesforce.crm.datastore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.salesforce.crm.Uris;
import com.salesforce.crm.activities.detail.DetailViewFragment;
import com.salesforce.crm.activities.webview.WebViewActivity;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.Pair;
import com.salesforce.ui.UiIntent;

import java.util.List;
import java.util.Set;

/**
 * A layout is the ordered list of items stored under one layout id. Nested twistie layouts are
 * loaded eagerly when their parent item is built.
 */
public class SCLayout {
    // We compose a token from the Salesforce layout id, and the item sort
    // order. This is simply a way to uniquely identify layout items.

    public enum ItemType {
        /**
         * Each code must match the "type" column that createItem compares against. Unknown has no
         * code, so it is reached only through the fallback in createItem.
         */
        Field("F"), Compound("C"), Heading("H"), Twistie("S"), Graphic("G"), Unknown(null);

        private ItemType(String dbType) {
            this.dbType = dbType;
        }

        private final String dbType;
    }

    /**
     * Exactly one side is set. Literal text is held in first and a field in second, and isField
     * tests only second.
     */
    public static class CompoundItem extends Pair<String,SCField> {
        CompoundItem(SCField field) {
            super(null, field);
        }

        CompoundItem(String text) {
            super(text, null);
        }

        public String getString() {
            return first;
        }

        public SCField getField() {
            return second;
        }

        public boolean isField() {
            return second != null;
        }
    }

    /**
     * A graphic item carries nothing beyond the base item, so it uses all of the base defaults.
     */
    static class SCLayoutItemGraphic extends SCLayoutItem {

        SCLayoutItemGraphic(SCLayout layout, String layoutItemId, int sortOrder, SCObject objectType) {
            super(layout, layoutItemId, sortOrder, objectType);
        }

        @Override
        public ItemType getType() {
            return ItemType.Graphic;
        }

    }

    /**
     * The child layout is built in the constructor from the "twistieLayout" column, with the same
     * form and object. That runs another schema query for every twistie row.
     */
    static class SCLayoutItemTwistie extends SCLayoutItem {
        private final int twistie;
        private final SCLayout twistieLayout;

        SCLayoutItemTwistie(DatabaseManager mgr, SCLayout layout, String layoutItemId,
                int sortOrder, SCObject objectType, CursorHelper c) {
            super(layout, layoutItemId, sortOrder, objectType);
            this.twistie = c.getInt("twistieLayout");
            twistieLayout = new SCLayout(mgr, layout.getForm(), this.twistie, objectType);
        }

        @Override public ItemType getType() {
            return ItemType.Twistie;
        }

        @Override public int getTwistieLayoutId() {
            return twistie;
        }

        @Override public SCLayout getTwistieLayout() {
            return twistieLayout;
        }
    }

    static class SCLayoutItemHeading extends SCLayoutItem {
        private final String label;

        SCLayoutItemHeading(SCLayout layout, String layoutItemId, int sortOrder, SCObject objectType, CursorHelper c) {
            super(layout, layoutItemId, sortOrder, objectType);
            this.label = c.getString("label");
        }

        @Override public ItemType getType() {
            return ItemType.Heading;
        }

        @Override public String getLabel() {
            return label;
        }
    }

    static class SCLayoutItemCompound extends SCLayoutItem
    {
        // Used in determining when the compound item is actually an address so that
        // it can be displayed as a map launch.
        // Note this is approximate, but test for at least 3 out of 5 of the address
        // specific fields.
        private static final Set<String> address_suffixes = Sets.newHashSet("Street", "City",
                    "State", "Country", "PostalCode");

        private final String label;
        private final String format;
        private List<CompoundItem> compoundFormat;

        SCLayoutItemCompound(SCLayout layout, String layoutItemId, int sortOrder, SCObject objectType, CursorHelper c) {
            super(layout, layoutItemId, sortOrder, objectType);
            this.format = c.getString("format");
            this.label = c.getString("label");
        }

        @Override public ItemType getType() {
            return ItemType.Compound;
        }

        @Override public String getLabel() {
            return label;
        }

        @Override public String getFormat() {
            return format;
        }

        /**
         * This is recomputed on every call and is not cached. isClickable and
         * getIntentForClickAction can each call it more than once per row.
         */
        @Override public boolean isCompoundAddress()
        {
            // Does the set of format fields contain a few that suggest it really
            // is an address set (to trigger "Map" button for example).
            int matches = 0;
            for (CompoundItem i : getCompoundFormat()) {
                if (i.isField()) {
                    String n = i.getField().getName();
                    for (String s : address_suffixes) {
                        if (n.endsWith(s)) {
                            matches++;
                            break;
                        }
                    }
                }
            }
            return matches >= 3;
        }

        /**
         * The format is parsed once and cached. Text before a '{' becomes a literal, and digits
         * before a '}' become a field id. For example, "{12}, {15}" becomes [field 12, ", ", field
         * 15]. A literal is kept only when a '{' ends it. Text inside braces that is not an
         * integer throws NumberFormatException.
         */
        @Override public List<CompoundItem> getCompoundFormat()
        {
            if (compoundFormat == null) {
                List<CompoundItem> res = Lists.newArrayList();
                StringBuilder current = new StringBuilder();
                for (char c : format.toCharArray()) {
                    if (c == '{') {
                        String s = current.toString();
                        current.setLength(0);
                        // Escaped sequences stored in the format are turned into a real newline
                        // and quote. This applies only to literal text, never to field ids.
                        s = s.replace("\\n", "\n").replace("\\\"", "\"");
                        if (s.length() > 0) {
                            res.add(new CompoundItem(s));
                        }
                    } else if (c == '}') {
                        String field = current.toString();
                        current.setLength(0);
                        // Ids are looked up on this item's object.
                        int fieldId = Integer.valueOf(field);
                        res.add(new CompoundItem(getObject().getFieldWithId(fieldId)));
                    } else {
                        current.append(c);
                    }
                }
                compoundFormat = res;
            }

            return compoundFormat;
        }

        // Should we recurse in click handler to first non-null field?
        @Override public UiIntent getIntentForClickAction(Context ctx, SObject row) {
            UiIntent intent = null;
            if (isClickable(row, false)) {
                if (isCompoundAddress()) {
                    // Either show a single field action if only one is available,
                    // or launch a map viewer if this compound set is an address.
                    String addr = getFormattedValue(ctx, row).toString();
                    // The "geo:0,0?q=" form asks a map app to search for the encoded address text
                    // rather than go to fixed coordinates.
                    Uri mapUri = Uri.parse("geo:0,0?q=" + Uri.encode(addr));
                    intent = new UiIntent(new Intent(Intent.ACTION_VIEW, mapUri));
                } else {
                    // The first field that yields a non-null intent wins. Later fields are not
                    // tried.
                    for (CompoundItem i : getCompoundFormat()) {
                        if (i.isField()) {
                            intent = getIntentForField(ctx, row, i.getField());
                            if (intent != null)
                                break;
                        }
                    }
                }
            }
            return intent;
        }

        //    Just taking the first clickable item. Modify the following logic
        // if we have to deal with something that clicks into multiples, e.g.
        //    XYZPhone
        // Might expect that to either be:
        //    () [dial] Fax
        // or perhaps it should do this:
        //    () [dial] / () [dial] Fax
        // Can't handle that last one yet.
        @Override public boolean isClickable(SObject row, boolean forEdit) {
            boolean result = false;

            // A compound item is never clickable for edit.
            if (!forEdit) {
                // Is it a compound address? Then only clickable if any fields are filled.
                if (isCompoundAddress()) {
                    // just setting results directly here, already false
                    result = hasValueInRow(row);
                } else {
                    //    OK, if it's not OBVIOUSLY an address, look for a field
                    // that isClickable. This currently handles the example of Lead Name where
                    // the first and last name both 'click in' to the same detail/edit page.
                    for (CompoundItem i : getCompoundFormat()) {
                        if (i.isField() && isFieldClickableForRead(i.getField(), row)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            // Else no clicky for edit.

            return result;
        }

        protected boolean containsField(SCField f) {
            for (CompoundItem i : getCompoundFormat()) {
                if (i.isField() && i.getField().equals(f))
                    return true;
            }
            return false;
        }

        // The key here is that if ANY field has associated content, then this
        // layout item is considered to be present.
        public boolean hasValueInRow(SObject row) {
            boolean result = false;
            for (CompoundItem i : getCompoundFormat()) {
                if (i.isField() && row.hasValueForField(i.getField().getName())) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * Literal text is flushed only before a field with a non-empty value. Pending text is not
         * cleared when a field is empty. For example, ["1", "-", empty, "/", "3"] gives "1-/3",
         * and [empty Street, ", ", City "Paris"] gives ", Paris".
         */
        @Override
        public CharSequence getFormattedValue(Context ctx, SObject row) {
            // Assemble the field values with the literal text between them. Literal
            // text is held back and only written out before a field that has a value.
            StringBuilder res = new StringBuilder(64);
            StringBuilder pending = null;
            for (CompoundItem i : getCompoundFormat()) {
                if (i.isField() == false) {
                    if (pending == null) {
                        pending = new StringBuilder();
                    }
                    pending.append(i.getString());
                } else {
                    CharSequence val = row.getFormattedValue(ctx, i.getField());
                    if (val != null && val.length() > 0) {
                        // only flush pending if something will absorb it..
                        if (pending != null) {
                            res.append(pending);
                            pending.setLength(0);
                        }
                        res.append(val);
                    }
                }
            }
            return res;
        }

        // Since Picklist and Multipicklist values are localized, we need to ensure the
        //    metadata used for display has been loaded before starting. This is a call
        // by UI code pre-screen so that the display functions are not doing any I/O
        // themselves which could block render. Compound layout items may or may not
        // include picklists or multipicklists, so we need to go through the format
        // strings looking for fields.
        @Override public void ensureMetadataLoaded() {
            // This must run before display, so picklist loading happens here and not during
            // render.
            for (CompoundItem i : getCompoundFormat()) {
                if (i.isField()) {
                    SCField f = i.getField();
                    if (f.getType() == SCField.FieldType.Picklist ||
                        f.getType() == SCField.FieldType.Multipicklist) {
                        f.getPicklist(); // will lazy load if needed
                    }
                }
            }
        }
    }


    public static class SCLayoutItemField extends SCLayoutItem implements SchemaConstants {
        private SCField field;
        private SCObject objectOverride; // see override logic in getLayoutField()
        private final int fieldId;
        private final boolean editable;
        private final boolean required;
        private final String label;

        private SCFactory factory;

        /**
         * The factory must be assigned before the label fallback below. That fallback calls
         * getLayoutField, which may need the factory to find a field on another object.
         */
        SCLayoutItemField(SCLayout layout, String layoutItemId, int sortOrder, SCObject objectType,
                SCFactory f, CursorHelper c)
        {
            super(layout, layoutItemId, sortOrder, objectType);
            this.factory = f;
            fieldId = c.getInt("field");
            editable = c.getInt("editable") > 0;
            required = c.getInt("required") > 0;

            // use custom field label if any, or default to field's label
            String l = c.getString("label");
            if (l == null || l.trim().length() == 0) {
                // This lookup can set objectOverride during construction. An empty label stays ""
                // when the field cannot be found.
                l = getLayoutField() == null ? "" : getLayoutField().getLabel();
            }
            label = l;
        }

        @Override public ItemType getType() {
            return ItemType.Field;
        }

        @Override public int getFieldId() {
            return fieldId;
        }

        @Override public boolean isEditable(SObject row) {
            // RecordTypeId references are never editable, whatever the layout flag says.
            return editable && !isRecordType() && row.isFieldEditable(getLayoutField());
        }

        @Override public boolean isRequired() {
            // A non-nillable field counts as required even when the layout does not mark it, and
            // "Role" always does. This assumes getLayoutField is non-null.
            return required || !getLayoutField().hasFlag(SCField.Flag.Nillable) || getLayoutField().getName().equals("Role");
        }

        @Override public String getLabel() {
            return label;
        }

        @Override public SCObject getObject()
        {
            // Once getLayoutField has found the field on another object, that object replaces the
            // layout's object for every later call.
            return (objectOverride != null) ? objectOverride : super.getObject();
        }

        @Override protected boolean containsField(SCField f) {
            return f.equals(getLayoutField());
        }

        private boolean isRecordType() {
            SCField f = getLayoutField();
            return f.getType() == SCField.FieldType.Reference &&
                    f.getName().equals("RecordTypeId");
        }

        /**
         * Only a non-null result is cached, so a null result is looked up again on the next call.
         */
        @Override public SCField getLayoutField() {
            // This can be referenced by edit field factory right after adding
            // a new row where the field is not yet loaded (since the column is 0),
            // so handles that case by returning null. An exception is thrown if
            // somehow the fieldId is incorrect.

            try {
                if (field == null) {
                    // First, must have the object before getting field since
                    // the field may come back empty.
                    field = getObject().getFieldWithId(fieldId);
                    if (field == null) {
                        // Here's some more auto-magic:
                        // The field referenced in the layout may be part of a different object.
                        // We don't want to load every object possible in the schema, so as a
                        // work around, we re-fetch using the field lookup which in turn will
                        // locate and build the appropriate SCField, step through the objectId
                        // to the correct field, and preserve the new field's objectId.
                        field = factory.getSCFieldWithIdOrThrow(fieldId);

                        if (field != null) {
                            // Since opportunity lineItems actually point to the pricebook,
                            // we need to override what's in the schema as the Product and
                            // one needs to change the field which is displayed.
                            if (field.getName().equals("Product2Id") &&
                                getObject().getName().equals("OpportunityLineItem")) {
                                // This branch does not set objectOverride, so PricebookEntryId is
                                // taken from the layout's own object.
                                field = getObject().getFields().get("PricebookEntryId");
                            } else {
                                // re-point to correct object when done
                                objectOverride = factory.getSCObjectWithIdOrThrow(field.getObjectId());
                            }
                        }
                    }
                }
            } catch (InvalidSchemaReferenceException ex) {
                // Wrapped as unchecked so callers and the constructor need no throws clause.
                throw new RuntimeException(ex);
            }

            return field;  // can't get better than "as good as it gets"
        }

        @Override
        public boolean hasValueInRow(SObject row) {
            return row.hasValueForField(getLayoutField().getName());
        }

        @Override public CharSequence getFormattedValue(Context ctx, SObject row)
        {
            return row.getFormattedValue(ctx, getLayoutField());
        }

        @Override public UiIntent getIntentForClickAction(Context ctx, SObject row)
        {
            return getIntentForField(ctx, row, field);
        }


        // Note: could be a null field. It is also possible to have a field layout where the
        // field has been deleted from the schema and now is an obsolete field id. In that
        // case it will always be not-readable/not-editable.
        @Override public boolean isClickable(SObject row, boolean forEdit) {
            return forEdit == true ? isEditable(row) : isFieldClickableForRead(field, row);
        }

        /** Since Picklist and Multipicklist values are localized, we need to ensure the
         * metadata used for display has been loaded before starting. This is a call
         * by UI code pre-screen so that the display functions are not doing any I/O
         * themselves which could block render.
         */
        @Override public void ensureMetadataLoaded() {
            SCField.FieldType t = getLayoutField().getType();
            if (t == SCField.FieldType.Picklist || t == SCField.FieldType.Multipicklist) {
                // getLayoutField above has already filled the cached field, so it is non-null
                // here.
                field.getPicklist(); // will lazy load if needed
            }
        }
    }

    /**
     * This base class supplies neutral defaults, meaning no field, not editable, not clickable and
     * no value. Subclasses override only what their type supports.
     */
    public static class SCLayoutItem {
        // This holds the "layout" field, not the "real" field.
        // This allows us to create a layout field and then assign
        // it to one or more objects. Each time, the layout field
        // stands for the real field for the object referenced by
        // the "objectType" variable.

        private final SCLayout layout;
        private final String layoutItemId;   // TODO: "id" synonymous with token - elminate
        private final int sortOrder;
        private final SCObject object;

        SCLayoutItem(SCLayout layout, String layoutItemId, int sortOrder, SCObject objectType) {
            this.layout = layout;
            this.layoutItemId = layoutItemId;
            this.sortOrder = sortOrder;
            object = objectType;
        }

        public SCLayout getLayout()         { return layout; }
        public String getLayoutItemId()     { return layoutItemId; }
        public int getSortOrder()           { return sortOrder; }
        public SCObject getObject()         { return object; }

        // The following are only implemented in the type-specific classes.
        public ItemType getType() {
            return ItemType.Unknown;
        }
        public int getFieldId() {
            return 0;
        }
        public SCField getLayoutField() {
            return null;
        }
        protected boolean containsField(SCField f) {
            return false;
        }
        public boolean isEditable(SObject row) {
            return false;
        }
        public boolean isRequired() {
            return false;
        }
        public String  getLabel() {
            return null;
        }
        public String getFormat() {
            return null;
        }
        /**
         * -1 means there is no twistie layout.
         */
        public int getTwistieLayoutId() {
            return -1;
        }
        public SCLayout getTwistieLayout() {
            return null;
        }
        public boolean isCompoundAddress() {
            return false;
        }
        public boolean hasValueInRow(SObject row) {
            return false;
        }
        public CharSequence getFormattedValue(Context ctx, SObject row) {
            return null;
        }
        public void ensureMetadataLoaded() {}

        protected UiIntent getIntentForField(Context ctx, SObject row, SCField field)
        {
            UiIntent intent = null;

            // A null value never produces an intent. The switch also yields null for any type it
            // does not list.
            Object fv = row.valueForField(field);
            if (fv != null) {
                switch (field.getType()) {
                    case Email: {
                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        i.setData(Uri.parse("mailto:" + fv));
                        intent = new UiIntent(i);
                        break;
                    }

                    case Phone: {
                        Intent i = new Intent(Intent.ACTION_DIAL);
                        // This cast assumes phone values are stored as Strings.
                        i.setData(Uris.makeTelUri((String)fv));
                        intent = new UiIntent(i);
                        break;
                    }

                    case Url: {
                        Intent i = new Intent(Intent.ACTION_VIEW);

                        // Special: if the url field doesn't start with "http(s)" then pre-pend it.
                        // Note: check with toLower since "HTTP" is valid too.
                        String url = (String)fv;
                        if (!url.toLowerCase().startsWith("http")) {
                            url = "http://" + url;
                        }

                        i.setData(Uri.parse(url));
                        intent = new UiIntent(i);
                        break;
                    }

                    case Reference: {
                        // Only a loaded SObject value can open a detail view. Any other reference
                        // value gives no intent.
                        if (fv instanceof SObject) {
                            SObject refTo = (SObject)fv;
                            intent = DetailViewFragment.makeIntent(ctx, refTo);
                        }
                        break;
                    }

                    // As the last case, this has nothing to fall through to.
                    case String: {
                        if (field.isWeblinkOrVisualforceLink(fv)) {
                            intent = WebViewActivity.makeUiIntent(ctx, Uri.parse((String)fv), field.getLabel(), null);
                        }
                    }
                }
            }

            return intent;
        }

        protected boolean isFieldClickableForRead(SCField field, SObject row) {
            boolean result = true;
            Object fieldVal = row.valueForField(field);
            // With no value, nothing is clickable, even for types that normally launch something.
            if (fieldVal == null) {
                result = false;   // no data => not clickable
            } else {
                SCField.FieldType t = field.getType();
                if (t == SCField.FieldType.Email ||
                    t == SCField.FieldType.Phone ||
                    t == SCField.FieldType.Url ||
                    // if it's a refence to another salesforce object
                    (t == SCField.FieldType.Reference && (fieldVal instanceof SCForm) == false)) {
                    // Always implies something we can launch...
                }
                else {
                    // Check if it is a link based on it's content
                    result = field.isWeblinkOrVisualforceLink(fieldVal);
                }
            }
            return result;
        }

        // isClickable is broken out from getIntentForClickAction since the detail layout does
        // not display clickable aspects in read-only rows, but the edit view must.
        public boolean isClickable(SObject row, boolean forEdit) {
            // if editing, always clickable so also can have the clear button
            return forEdit == true ? isEditable(row) : false;
        }

        public UiIntent getIntentForClickAction(Context ctx, SObject row) {
            return null;
        }

        public List<CompoundItem> getCompoundFormat() {
            return null;
        }

        public String toString() {
            // This produces, for example, "Field:Name:12.3".
            return getType().toString() + ":" + getLabel() + ":" + getLayoutItemId();
        }
    }



    private final int layoutId;
    private final SCForm form;
    private final List<SCLayoutItem> layoutItems;

    SCLayout(DatabaseManager mgr, SCForm form, int layoutId, SCObject objectType) {
        this.layoutId = layoutId;
        this.form = form;
        // Ordering by sortOrder makes the list order equal the stored display order, and later
        // code relies on that order.
        CursorHelper c = mgr.getSchemaDb().query("select * FROM SCLayouts where layout=? order by sortOrder", String.valueOf(layoutId));

        layoutItems = Lists.newArrayList();
        try {
            while (c.moveToNext()) {
                // If createItem throws, the finally block below still closes the cursor.
                SCLayoutItem newItem = createItem(mgr, c, objectType);
                // Only add the item if it exists. We might not ever have a valid item
                // if it's an field that was deleted on the server and hasn't been
                // cleaned up by uninstall yet.
                if (newItem != null) {
                    layoutItems.add(newItem);
                }
            }
        } finally {
            c.close();
        }
    }

    public SCForm getForm() {
        return form;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public List<SCLayoutItem> getLayoutItems() {
        return layoutItems;
    }

    /**
     * This is a linear search that returns the first match, or null when the id is not in this
     * layout.
     */
    public SCLayout.SCLayoutItem getLayoutItem(String layoutItemId) {
        for (SCLayout.SCLayoutItem item : getLayoutItems()) {
            if (item.getLayoutItemId().equals(layoutItemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Twistie items return false here, so fields inside nested layouts are not searched.
     */
    public boolean containsField(SCField f) {
        for (SCLayoutItem i : getLayoutItems()) {
            if (i.containsField(f))
                return true;
        }
        return false;
    }

    protected SCLayoutItem createItem(DatabaseManager mgr, CursorHelper c, SCObject objectType) {
        int sortOrder = c.getInt("sortOrder");
        int layoutId = c.getInt("layout");
        // Layout id and sort order together form the item token. For example, layout 12 with
        // sortOrder 3 gives "12.3", which is unique within a layout as long as sort orders are
        // unique.
        String layoutItemId = layoutId + "." + sortOrder;

        SCLayoutItem item;
        // The "type" column must be non-null, because it is dereferenced by equals below.
        String t = c.getString("type");
        if (t.equals(ItemType.Field.dbType)) {
            SCLayoutItemField i = new SCLayoutItemField(this, layoutItemId, sortOrder, objectType, mgr.getSchemaFactory(), c);
            // The layout field can be null if it's an obsolete field that was deleted from the server.
            // So if you have a layout item that references to a field id which has been deleted both
            // from the metadata and record payload, we simply don't create an item to display.
            item = (i.getLayoutField() != null) ? i : null;
        }
        else if (t.equals(ItemType.Compound.dbType)) {
            item = new SCLayoutItemCompound(this, layoutItemId, sortOrder, objectType, c);
        }
        else if (t.equals(ItemType.Heading.dbType)) {
            item = new SCLayoutItemHeading(this, layoutItemId, sortOrder, objectType, c);
        }
        else if (t.equals(ItemType.Twistie.dbType)) {
            item = new SCLayoutItemTwistie(mgr, this, layoutItemId, sortOrder, objectType, c);
        }
        else if (t.equals(ItemType.Graphic.dbType)) {
            item = new SCLayoutItemGraphic(this, layoutItemId, sortOrder, objectType);
        }
        else {
            // An unrecognised type code still gives an item, reported as Unknown, so the row is
            // kept in sort order.
            item = new SCLayoutItem(this, layoutItemId, sortOrder, objectType);
        }

        return item;
    }
}
