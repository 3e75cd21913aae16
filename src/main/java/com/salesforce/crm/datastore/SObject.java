package com.salesforce.crm.datastore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.salesforce.crm.Formatter;
import com.salesforce.crm.PhoneEvent;
import com.salesforce.crm.R;
import com.salesforce.crm.Uris;
import com.salesforce.crm.activities.detail.DetailSections;
import com.salesforce.crm.activities.detail.LayoutSection;
import com.salesforce.crm.activities.detail.Section;
import com.salesforce.crm.datastore.SCField.FieldType;
import com.salesforce.crm.datastore.SCLayout.SCLayoutItem;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.Record;
import com.salesforce.crm.udas.StatusCode;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.TextUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for records of schema-defined objects, such as "Account".
 * Holds the record's field values, tracks which fields changed and
 * validates the values against an edit layout.
 */
public class SObject implements SchemaConstants
{
    protected static final Logger logger = AXMLog.getLogger(SObject.class);

    /**
     * Notified when {@link #setValue(SCField, Object, boolean)} changes the value of a field.
     */
    public interface SObjectEditListener
    {
        public void fieldChangeValue(SObject sobject, SCField field, Object oldVal, Object newVal);
    }

    /**
     * A class used to identify a validation problem and the particular
     * layout element it applies to.  This is used by {@link #isValidForLayout}.
     */
    public static class ValidationError
    {
        private final String message;
        private final SCLayout.SCLayoutItem item;

        ValidationError(String msg, SCLayout.SCLayoutItem item)
        {
            this.message = msg;
            this.item = item;
        }

        public String getMessage()
        {
            return message;
        }

        public SCLayout.SCLayoutItem getLayoutItem()
        {
            return item;
        }
    }

    protected final DatabaseManager databases;

    public static boolean isMobilized(DatabaseManager databases, String id)
    {
        // The id prefix selects the table. An unknown prefix or a missing row returns false.
        SCObject t = databases.getSchemaFactory().getSCObjectWithPrefix(id);
        if (t != null)
        {
            final Database db = databases.getDataDb();
            long count = QueryHelper.countQuery(db, 0, "select count(*) from " + t.getTableName()
                    + " where Id=?", id);
            if (count > 0) return true;
        }
        return false;
    }

    /**
     * Returns a brand-new unsaved instance of the record that you can pass to the UI.
     *
     * @param dbs the database manager we'll use to manage the SObject object
     * @param type the type of object
     * @return a new SObject with a specially-formated transient record id as its primary key.
     */
    public static SObject makeNewSObject(DatabaseManager dbs, SCObject type)
    {
        try
        {
            // New records are not queried, so the base constructor has no missing row to report
            // and the checked exception is rethrown unchecked.
            SObject rec = makeSObject(dbs, makeNewId(type), type, null, null, true);
            rec.initializeForNewRecord();
            return rec;
        }
        catch (NoSuchRowException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static SObject makeNewSObject(SObject values)
    {
        SObject newRecord = SObject.makeNewSObject(values.databases, values.getSCObject());
        // Copy every creatable field that has a value.
        final Map<String, SCField> fields = values.getSCObject().getFields();
        for (SCField f : fields.values())
        {
            if (f.hasFlag(SCField.Flag.Creatable))
            {
                // This reads the raw stored value, for example an id rather than the referenced
                // record.
                final Object srcVal = values.valueForField(f.getName());
                if (srcVal != null)
                {
                    newRecord.setValue(f, srcVal, false);
                }
            }
        }

        return newRecord;
    }

    public static SObject makeSObject(DatabaseManager databases, String id)
            throws InvalidSchemaReferenceException, NoSuchRowException
    {
        return makeSObject(databases, id, databases.getSchemaFactory().getSCObjectWithPrefixOrThrow(id));
    }

    public static SObject makeSObject(DatabaseManager databases, String id, SCObject sco)
            throws NoSuchRowException
    {
        return makeSObject(databases, id, sco, null, null, false);
    }

    // A local id is the 3-char type prefix, then 'NEW', then 12 digits taken from the current time.
    private static String makeNewId(SCObject sco)
    {
        String type = sco.getPrefix();
        return type + "NEW" + TextUtil.truncRight(String.valueOf(System.currentTimeMillis()), 12);
    }

    /**
     * Determines if the id given is the correct format for a local id.  Useful
     * to determine if you're cruising around with something that could have been a result
     * of {@link #makeNewId}.
     *
     * @param id the id you're interested in classifying
     * @return true iff the format matches a local id
     */
    public static boolean isLocalNewId(String id)
    {
        // This is a format test only: it checks length and the three marker characters, not
        // whether the record exists or is unsynced.
        if (id != null && id.length() == 18)
        {
            if (id.charAt(3) == 'N' && id.charAt(4) == 'E' && id.charAt(5) == 'W')
                return true;
        }
        return false;
    }

    public static SObject makeSObject(DatabaseManager databases, String id, SCObject sco,
                                      List<SCField> fields, TypedDataProvider data, boolean isNew)
            throws NoSuchRowException
    {
        Class<? extends SObject> sclass = sco.getSObjectClass();
        try {
            // Every SObject subclass must declare a public constructor with exactly this
            // signature, with a primitive boolean last. getConstructor finds no other form, and
            // the failure surfaces only at runtime.
            Constructor<? extends SObject> constructor = sclass.getConstructor(
                    DatabaseManager.class, String.class, SCObject.class, List.class,
                    TypedDataProvider.class, Boolean.TYPE);
            return constructor.newInstance(databases, id, sco, fields, data, isNew);
        }
        catch (SecurityException e) {
            throw new RuntimeException(e);
        }
        catch (NoSuchMethodException e) {
            logger.log(Level.SEVERE, "class " + sclass.getName() + " is missing the correct constructor");
            throw new RuntimeException(e);
        }
        catch (IllegalArgumentException e) {
            logger.log(Level.SEVERE, "class " + sclass.getName() + " is missing the correct constructor");
            throw new RuntimeException(e);
        }
        catch (InstantiationException e) {
            logger.log(Level.SEVERE, "class " + sclass.getName() + " is missing the correct constructor");
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            logger.log(Level.SEVERE, "class " + sclass.getName() + " is missing the correct constructor");
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            // NoSuchRowException is unwrapped so callers can handle a missing row as a checked
            // case. Every other constructor failure becomes a RuntimeException.
            Throwable thrown = e.getCause();
            if (thrown instanceof NoSuchRowException) {
                throw (NoSuchRowException)thrown;
            }
            logger.log(Level.SEVERE, "class " + sclass.getName() + " got exception constructing sobject", thrown);
            throw new RuntimeException(thrown);
        }
    }

    // Field values for this SObject, keyed by field name.
    private final Map<String, Object> data;

    // SCObject(e.g. schema info) for this sobject
    protected final SCObject type;

    // fields for which we want values in this instance, usually all of them.  Note that
    // we generally can't count on having a value for any field, even a creatable one.
    protected final Collection<SCField> fields;

    // The primary record id for this object, often a 15 or 18-digit textual key e.g. "0011234567890ABCDE"
    protected final String pkId;

    // Names of the fields that have changed relative to the db.
    private final Set<String> changedFields;

    // cache of things we've looked up at most once per instance of this sobject
    private final Map<String, Object> lookupCache;
    
    private SObjectEditListener editListener;
    private boolean isDirty;
    private boolean isNew;
    private String description;

    public SObject(DatabaseManager databases, String id, SCObject sco,
                   List<SCField> fields, TypedDataProvider data, boolean isNewRecord)
            throws NoSuchRowException
    {
        this.databases = databases;
        this.isNew = isNewRecord;
        this.type = sco;
        // A null field list means all fields of the SCObject.
        this.fields = fields == null ? sco.getFields().values() : fields;
        this.changedFields = Sets.newHashSet();
        this.lookupCache = Maps.newHashMap();
        this.data = Maps.newHashMap();
        
        // There are three cases: an existing record with no provider is queried by id, supplied
        // provider data is used as given, and a new record with no data starts empty.
        if (data == null && isNewRecord == false)
        {
            StringBuilder fn = new StringBuilder(128);
            for (SCField f : this.fields)
            {
                if (fn.length() > 0)
                    fn.append(",");
                fn.append(f.getColumnName());
            }
            StringBuilder sql = new StringBuilder(fn.length() + 48);
            sql.append("select ").append(fn).append(" from ").append(sco.getTableName()).append(" where Id=?");
            this.pkId = loadDataWithId(databases, sql.toString(), id);
        }
        else if (data != null)
        {
            this.pkId = id;
            loadData(data);
        }
        else
        {
            this.pkId = id;
            assert isNewRecord : "No field data loaded, but SObject not flagged as isNew";
        }

        // When a record is EXISTING, check to see if it has any dirty changes
        if (!isNewRecord)
        {
            loadExistingChangeSet();
        }
    }

    /**
     * Look up the data delta for the SObject and mark every field found
     * using that delta as changed.  When loading an existing edited record
     * we do not want to wipe out those pending changes and need to mark them
     * again as having been changed.
     */
    private void loadExistingChangeSet()
    {
        EditStatus es = databases.getEditStatusManager().loadEditStatus(pkId);
        if (es != null)
        {
            final Set<String> changes = es.getChangedFields().keySet();
            for (String fieldName : changes)
            {
                markDirtyIfFieldExists(fieldName);
            }
        }
    }

    private String loadDataWithId(DatabaseManager dbMgr, String sql, String id)
            throws NoSuchRowException
    {
        final Database db = dbMgr.getDataDb();
        CursorHelper c = db.query(sql, id);
        try
        {
            if (c.moveToNext())
            {
                loadData(c);
            }
            else if (isLocalNewId(id))
            {
                // No row under a local "NEW" id can mean the record was already synced: the server
                // id is looked up in _IdMap and the load retried, and the id that loaded becomes
                // pkId.
                String mappedId = getMappedId(dbMgr, id);
                if (mappedId != null)
                {
                    id = loadDataWithId(dbMgr, sql, mappedId);
                }
                else
                {
                    throw new NoSuchRowException(type, id);
                }
            }
            else
            {
                throw new NoSuchRowException(type, id);
            }
            return id;
        }
        finally
        {
            c.close();
        }
    }

    private String getMappedId(DatabaseManager dbMgr, String localId)
    {
        final Database db = dbMgr.getDataDb();
        return QueryHelper.stringQuery(db, null,
                "select serverId from _IdMap where localId=?", localId);
    }

    // Loads the values of this instance's fields from the data provider.
    private void loadData(TypedDataProvider c)
    {
        for (SCField f : fields)
        {
            Object value = f.getTypedValue(c);
            if (value != null)
            {
                data.put(f.getName(), value);
            }
        }
    }

    public Context getContext()
    {
        return databases.getContext();
    }

    public String getPrimaryId()
    {
        return pkId;
    }

    public SCObject getSCObject()
    {
        return type;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public boolean isActivity()
    {
        return type.isObject(StandardObject.Task) || type.isObject(StandardObject.Event);
    }

    public boolean canChangeOwner()
    {
        SCField o = type.getFields().get("OwnerId");
        return type.hasFlag(SCObject.Flag.Updatable)
                && o != null
                && o.hasFlag(SCField.Flag.Updatable)
                && !isNew()
                && !isActivity()
                && !isEditPending();
    }

    public boolean isDeletable()
    {
        return type.hasFlag(SCObject.Flag.Deletable) && !isNew() && !isEditPending();
    }

    public boolean isEditable()
    {
        return type.hasFlag(SCObject.Flag.Updatable) && !isEditPending();
    }

    public boolean isClonable()
    {
        return type.isClonable() && !isEditPending();
    }

    public boolean isLocalNewRecord()
    {
        // A record saved locally but not yet synced keeps its "NEW" id and so still counts as
        // local new.
        return isNew || SObject.isLocalNewId(getPrimaryId());
    }

    public boolean canChatter()
    {
        return !isLocalNewRecord();
    }

    /**
     * Signature capture needs the flag on the type, attachments, a record known to the server
     * and an Attachment object that can be created and deleted.
     */
    public boolean hasSignatureCapture()
    {
        if (type.hasFlag(SCObject.Flag.SignatureCapture) && type.hasAttachments() && !isLocalNewRecord())
        {
            SCObject attType = databases.getSchemaFactory().getSCObjectNamed("Attachment");
            return attType != null
                    && attType.hasFlag(SCObject.Flag.Creatable)
                    && attType.hasFlag(SCObject.Flag.Deletable);
        }
        return false;
    }

    public boolean isFieldEditable(SCField f)
    {
        // Local new records use Creatable and existing ones use Updatable, matching
        // checkRequiredness.
        return f.hasFlag(isLocalNewRecord() ? SCField.Flag.Creatable : SCField.Flag.Updatable);
    }

    public boolean isEditPending()
    {
        EditStatus es = databases.getEditStatusManager().loadEditStatus(getPrimaryId());
        // Any edit status other than COMPLETE counts as pending, and pending records refuse edit,
        // delete, clone and owner change.
        return es != null && es.getStatusCode() != StatusCode.COMPLETE;
    }

    public Collection<SCField> getFields()
    {
        return fields;
    }

    /**
     * Override getField to allow sobjects like person account to override
     * the behavior of getSCObject in the case where the intended usage is
     * of a specific subclass object type
     *
     * @param fieldName Name of the field you want from the underlying SCObject.
     * @return the SCField instance whose name matches fieldName, null if it's not available in the table.
     */
    public SCField getField(String fieldName)
    {
        // This searches only this instance's fields, so a field of the type that was not loaded
        // returns null. setValueIfFieldExists, by contrast, looks in the SCObject's fields.
        for (SCField f : getFields())
        {
            if (f.getName().equals(fieldName)) return f;
        }
        return null;
    }

    public SCField.FieldType getTypeOfField(SCField f)
    {
        return f.getType();
    }

    public Object valueForField(String fn)
    {
        return data.get(fn);
    }

    public boolean hasValueForField(SCField f)
    {
        return hasValueForField(f.getName());
    }

    public boolean hasValueForField(String fn)
    {
        Object x = valueForField(fn);
        // An empty string counts as having no value, the same as null.
        return x != null && (!(x instanceof String) || ((String)x).length() != 0);
    }

    /**
     * Sets value of field in this "SObject," and changes its "isDirty" flag as appropriate.
     * You should use this method to change the value when it gets changed via the edit page UI.
     * If newValue is the same as the existing value, we don't mark the sobject as dirty.
     */
    public final boolean setValue(SCField f, Object newValue)
    {
        return setValue(f, newValue, true);
    }

    /**
     * The raw "setValue" functionality so you can choose to mark this as a dirty value or not.
     * The field is recorded as changed either way.
     *
     * @return true if the value changed
     */
    @SuppressWarnings("boxing")
    protected boolean setValue(SCField f, Object newValue, boolean markDirty)
    {
        // Two values are equal when equals() says so or when both are null. Equal values change
        // nothing, notify no one and leave the dirty state alone.
        final Object oldValue = data.get(f.getFieldName());

        boolean changed;
        if ((oldValue != null && oldValue.equals(newValue)) || (oldValue == newValue && oldValue == null))
        {
            logger.info("setField " + f.getFieldName() + " new value same as old : " + newValue);
            changed = false;
        }
        else
        {
            data.put(f.getFieldName(), newValue);
            logger.info("setField " + f.getFieldName() + " => " + newValue);

            // The field is added to changedFields even when markDirty is false. Defaults set this
            // way still go out in getChanges but do not make isDirty() true.
            markDirty(f, markDirty);

            // The listener runs after the new value is stored, so it sees the updated record.
            if (editListener != null)
            {
                editListener.fieldChangeValue(this, f, oldValue, newValue);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Sets the passed value on the SObject for the passed field if it exists
     * for this SObject.  If the passed field doesn't exist, this is a no-op.
     *
     * @param fieldName The API name of the field to be set.
     * @param val The value that you wish to set for the field.
     * @return True if the field was found and its value changed
     */
    public final boolean setValueIfFieldExists(String fieldName, Object val)
    {
        return setValueIfFieldExists(fieldName, val, true);
    }

    /**
     * See notes on setValue(field, value, markDirty) for this method's use.
     */
    protected final boolean setValueIfFieldExists(String fieldName, Object val, boolean markFieldDirty)
    {
        SCField f = type.getFields().get(fieldName);
        return f == null ? false : setValue(f, val, markFieldDirty);
    }

    /**
     * Simple marshalling of the dirty conditions and fields touched.
     */
    protected void markDirty(SCField f, boolean flagAsDirty)
    {
        if (flagAsDirty)
        {
            isDirty = true;
        }
        changedFields.add(f.getFieldName());
    }

    /**
     * Mark the field as being "dirty" for serialization purposes. The field
     * is marked as changed if it exists in this object's SCObject table def.
     * If it does not exist, this method is a no-op.
     *
     * @param fieldName The name of the field that must be marked dirty.
     */
    protected void markDirtyIfFieldExists(String fieldName)
    {
        SCField f = type.getFields().get(fieldName);
        if (f != null)
        {
            markDirty(f, true);
        }
    }

    /**
     * Sets the owner to the current user and every creatable boolean field to false.
     * Derived classes can override this to set further values for new records.
     */
    protected void initializeForNewRecord()
    {
        SCField owner = type.getFields().get("OwnerId");
        if (owner != null && owner.hasFlag(SCField.Flag.Creatable))
        {
            // The owner defaults to the current user's id from the schema version.
            SCVersion ver = databases.getSchemaFactory().getVersion();
            String userId = ver.getUserId();
            setValue(owner, userId, false);
        }

        // Creatable booleans start as FALSE rather than null. markDirty is false, so a fresh
        // record is not dirty.
        for (SCField f : type.getFields().values())
        {
            if (f.getType() == FieldType.Boolean)
            {
                if (f.hasFlag(SCField.Flag.Creatable))
                {
                    setValue(f, Boolean.FALSE, false);
                }
            }
        }
    }

    /**
     * Sets the record type from the form and the default values of the picklists
     * on the form's edit layout.
     *
     * @param form The editable form which is now bound to this object.
     */
    public void initializeDefaults(SCForm form, Bundle args)
    {
        // Initialize record type
        setValueIfFieldExists("RecordTypeId", form.getRecordTypeId(), false);

        // Initialize defaults for all layout items on the edit layout for the form
        SCLayout editLayout = form.getEdit();
        for (SCField f : type.getFields().values())
        {
            // Only creatable fields on the edit layout get defaults.
            if (!f.hasFlag(SCField.Flag.Creatable) || !editLayout.containsField(f))
                continue;

            // Only picklist-like fields that aren't dependent picklists get a default value.
            final FieldType t = f.getType();
            if ((t == FieldType.Picklist ||
                    t == FieldType.Multipicklist || 
                    t == FieldType.Combobox) && 
                    !f.hasFlag(SCField.Flag.DependentPicklist))
            {
                SCPicklistEntry defaultSelectedItem = null;
                SCPicklist pl = form.getPicklist(f.getFieldId());
                // The picklist comes from the form first, which can restrict it by record type;
                // the field's full picklist is the fallback.
                if (pl == null)
                {
                    // Forecast categories default to "Pipeline".
                    if (f.getName().equalsIgnoreCase("ForecastCategoryName"))
                    defaultSelectedItem = f.getPicklist().getItemWithValue("Pipeline");

                    pl = f.getPicklist();
                }

                if (defaultSelectedItem == null)
                    defaultSelectedItem = pl.getDefaultItem();

                if (defaultSelectedItem != null)
                {
                    setValue(f, defaultSelectedItem.getValue(), false);
                }
            }
        }
    }

    /**
     * Base objects don't support logging a call.
     */
    public void initializeLogACall(SObject amWho, PhoneEvent phoneEvent)
    {
        throw new IllegalArgumentException(this.getSCObject().getName() + " doesn't support recording calls");
    }

    /**
     * Sets relatedToField to the parent's id when the sobject is created for a specific parent.
     * The caller is responsible for making sure this relation is actually possible.
     *
     * @see #initializeForNewRecord
     * @see #initializeDefaults
     */
    @SuppressWarnings("static-method")
    public void initializeForParent(SCField relatedToField, String parentId)
    {
        setValue(relatedToField, parentId, false);
    }

    /**
     * Hook to load support data for UI elements used when editing.
     */
    public void loadSupportDataForEdit()
    {
        // base version does nothing
    }

    /**
     * Update point for situations where the value of some field changes which influences
     * other aspects of the edit form.  The base version resets dependent picklist values
     * that are no longer valid for the new controller value.
     *
     * @param field the field that changed
     * @param oldValue the field's value before the change
     * @param newValue the changed value
     * @param detailSections the data structure used to host logical patterns in the form data
     *
     * @return true if a dependent field was changed.
     */
    public boolean updateEditLayoutFromFieldChange(SCField field, Object oldValue, Object newValue,
            DetailSections detailSections)
    {
        return checkForMasterFieldChange(field, newValue);
    }

    private boolean checkForMasterFieldChange(SCField field, Object newValue)
    {
        boolean depChange = false;

        for (SCField dep : field.getDependentFields())
        {
            // Clear the dependent value unless it is still valid for the new controller value.
            SCPicklistEntries plItems = dep.getPicklist().getItemsForControllerValue(field, newValue);
            // The dependent value is cleared when the controller allows no entries or when the
            // current value is not among the allowed ones. setValue(dep, null) marks the record
            // dirty.
            if (plItems == null || !plItems.hasItemWithValue(stringValue(dep)))
            {
                // Once depChange is true it stays true, even if a later dependent was already null
                // and setValue returned false.
                if (setValue(dep, null) || depChange)
                {
                    depChange = true;
                }
            }
        }

        return depChange;
    }

    /**
     * Hook called when the record has been loaded into the detail view.
     */
    public void updateEditLayoutFromRecordLoad(DetailSections detailSections)
    {
    }

    public EditFieldSet getChanges()
    {
        EditFieldSet changes = new EditFieldSet();

        // Each changed field is sent with its current value, which may be null when the field was
        // cleared.
        for (String fn : changedFields)
        {
            changes.put(fn, data.get(fn));
        }

        return changes;
    }

    /**
     * @return true if a field was changed with the dirty flag set
     */
    public boolean isDirty()
    {
        return isDirty;
    }

    /**
     * Runs the field validations for the layout and any other validations.
     *
     * @param form
     *            the original edit form (known to successfully bind with this record)
     * @return the errors found, or null if there are none
     */
    public final List<ValidationError> isValidForLayout(DetailSections form)
    {
        List<ValidationError> errors = Lists.newArrayList();
        validateFieldsOnLayout(errors, form);
        checkOtherValidations(errors, form);

        // Callers get null rather than an empty list when nothing is wrong.
        if (errors.size() == 0)
        {
            errors = null;
        }

        return errors;
    }

    protected void checkOtherValidations(List<ValidationError> errors, DetailSections form)
    {
        // base version has no further validations
    }

    protected void validateFieldsOnLayout(List<ValidationError> errors, DetailSections detailSections)
    {
        final boolean isCreate = isLocalNewRecord();

        for (Section s : detailSections)
        {
            if (s instanceof LayoutSection)
            {
                LayoutSection ls = (LayoutSection) s;
                for (SCLayoutItem item : ls)
                {
                    SCField f = item.getLayoutField();
                    checkRequiredness(errors, item, f, isCreate);
                    checkNumericalRange(errors, item, f);
                }
            }
        }
    }

    protected boolean checkRequiredness(List<ValidationError> errors, SCLayoutItem layoutItem, SCField field, boolean create)
    {
        boolean result = false;
        // Requiredness applies only to fields writable in the current mode: Creatable for local
        // new records, Updatable otherwise.
        if (layoutItem.isRequired() && ( (create && field.hasFlag(SCField.Flag.Creatable))
                || !create && field.hasFlag(SCField.Flag.Updatable)) )
        {
            // A required dependent picklist is not enforced while its controller is empty or
            // allows no entries, because the user has nothing to pick.
            if (field.hasFlag(SCField.Flag.DependentPicklist))
            {
                SCField controller = field.getControllerField();
                if (!hasValueForField(controller.getFieldName()))
                {
                    return result;
                }

                SCPicklistEntries plItems = field.getPicklist().getItemsForControllerValue(
                        controller, valueForField(controller));

                if (plItems == null || plItems.size() == 0)
                {
                    return result;
                }
            }

            if (!hasValueForField(field))
            {
                errors.add(new ValidationError(
                        databases.getContext().getString(R.string.required_field_error, layoutItem.getLabel()), layoutItem));
                result = true;
            }
        }
        return result;
    }

    private void checkNumericalRange(List<ValidationError> errors, SCLayoutItem layoutItem,
            SCField field)
    {
        // Only changed fields are range-checked, so an out-of-range value already stored does not
        // block saving other edits.
        if (changedFields.contains(field.getName()))
        {
            final FieldType ft = field.getType();
            switch (ft)
            {
                case Int:
                case Double:
                case Percent:
                case Currency:
                    if (hasValueForField(field))
                    {
                        final double maxVal = maxValueOfField(field);

                        // The stored value must be an Integer for Int fields and a Double for the
                        // other numeric types, or this cast throws.
                        if (ft == FieldType.Int)
                            checkNumericalRange(errors, layoutItem, field, maxVal, (Integer)valueForField(field.getName()));
                        else
                            checkNumericalRange(errors, layoutItem, field, maxVal, (Double)valueForField(field.getName()));
                    }
            }
        }
    }

    /**
     * Int fields allow up to 10^digits; for example 9 digits gives 1e9, so 999999999 passes and
     * 1000000000 fails. Other numeric types allow 10^(precision - scale); for example precision 18
     * and scale 2 gives 1e16.
     */
    private double maxValueOfField(SCField f)
    {
        return f.getType() == FieldType.Int
                    ? Math.pow(10.0, f.getDigits())
                    : Math.pow(10.0, f.getPrecision() - f.getScale());
    }

    private void checkNumericalRange(List<ValidationError> errors, SCLayoutItem layoutItem, SCField f, double maxVal, Integer val)
    {
        if (val == null) return;

        // The bound is exclusive: a value whose absolute value equals maxVal is out of range.
        if (Math.abs(val) < maxVal) return;

        // Only values strictly above maxVal report over-range. Every other out-of-range value
        // reports under-range.
        addNumericalRangeError(errors, layoutItem, val > maxVal);
    }

    private void checkNumericalRange(List<ValidationError> errors, SCLayoutItem layoutItem, SCField f, double maxVal, Double val)
    {
        if (val == null) return;

        if (Math.abs(val) < maxVal) return;

        addNumericalRangeError(errors, layoutItem, val > maxVal);
    }

    private void addNumericalRangeError(List<ValidationError> errors, SCLayoutItem layoutItem, boolean overRange)
    {
        int messageId = overRange ?  R.string.field_numerical_overrange_error : R.string.field_numerical_underrange_error;
        errors.add(new ValidationError(
                databases.getContext().getString(messageId, layoutItem.getLabel()), layoutItem));
    }

    /**
     * Derived versions should override to return true where it applies.
     * @return whether this object's start and end dates don't include times
     */
    public boolean isAllDayEvent()
    {
        return false;
    }

    /**
     * Returns the typed value of the field.  For reference fields the referenced record
     * is returned instead of its id (the form for "RecordTypeId"), cached per instance;
     * null if the id is empty or the record can't be loaded.
     */
    public Object valueForField(SCField f)
    {
        Object val;
        if (f.getType() == FieldType.Reference)
        {
            String id = (String) valueForField(f.getName());
            if (id != null && id.length() != 0)
            {
                // Referenced records are cached by id for this instance. A failed load is not
                // cached and is retried on the next call.
                val = lookupCache.get(id);
                if (val == null)
                {
                    // For RecordTypeId the result is the form from the schema factory, not an
                    // SObject.
                    if (f.getName().equals("RecordTypeId"))
                    {
                        val = cacheLookup(id, databases.getSchemaFactory().getFormForSObject(this, type));
                    }
                    else
                    {
                        try
                        {
                            SObject row = SObject.makeSObject(databases, id);
                            val = cacheLookup(id, row);
                        }
                        catch (InvalidSchemaReferenceException x)
                        {
                            logger.log(Level.INFO, "Couldn't load related record because schema not available", x);
                            val = null;
                        }
                        catch (NoSuchRowException ex)
                        {
                            logger.log(Level.INFO, "Couldn't load related record because the row does't exist", ex);
                            val = null;
                        }
                    }
                }
            }
            else
            {
                val = null;
            }
        }
        else
        {
            val = valueForField(f.getName());
        }
        return val;
    }
    
    private Object cacheLookup(String id, Object value)
    {
        lookupCache.put(id, value);
        return value;
    }

    public String stringValue(String fieldName)
    {
        return (String)valueForField(fieldName);
    }

    public String stringValue(SCField field)
    {
        return stringValue(field.getName());
    }

    /**
     * @see #getFormattedValue(Context, SCField, boolean)
     */
    public CharSequence getFormattedValue(Context ctx, SCField field)
    {
        return getFormattedValue(ctx, field, false);
    }

    /**
     * Calls Formatter for field and return the formatted value.
     */
    public CharSequence getFormattedValue(Context ctx, SCField field, boolean useShortFormat)
    {
        return Formatter.format(ctx, field, this, useShortFormat);
    }

    /**
     * Looks through all the phone fields in this record to see if the passed phone number exists in it.
     */
    public boolean hasPhoneNumber(String number)
    {
        if (number != null)
        {
            // Only the passed number is normalized. Each stored phone value is compared as stored
            // through PhoneNumberUtils.compare.
            String normalized = Uris.normalizeTel(number);
            for (SCField f : getFields())
            {
                if (f.getType() == FieldType.Phone)
                {
                    String nv = stringValue(f.getName());
                    if (nv != null && PhoneNumberUtils.compare(databases.getContext(), normalized, nv))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calculates the text description of the record.
     * This version just returns the value of the sobject's name field.
     *
     * DERIVED CLASSES:<br/>
     * Derived types can override this method to provide a semantically appropriate description of the data
     * using other fields than the name field.
     */
    protected String calculateDescription()
    {
        return stringValue(type.getNameField().getName());
    }

    /**
     * Returns the description, calculated once by {@link #calculateDescription()} and then cached.
     */
    public String getDescription()
    {
        // The description is computed once; a null result is recomputed on each call. Later edits
        // to the name field do not update a cached description.
        if (description == null)
        {
            description = calculateDescription();
        }

        return description;
    }

    /**
     * Whether this record is a person account; false in the base version.
     */
    public boolean isPersonAccount()
    {
        return false;
    }

    /**
     * Whether this record is a person contact; false in the base version.
     */
    public boolean isPersonContact()
    {
        return false;
    }

    /**
     * Returns the id of the other record of a person account/person contact pair;
     * null in the base version.
     */
    public String getComplimentPersonRecordId()
    {
        return null;
    }

    public void onPrepareViewDetailsMenu(Menu menu)
    {
        // base version is a no-op:  derived classes might choose to modify the menu before it gets displayed.
    }

    public Intent getIntentForSelectedMenuItem(Context ctx, ITransportService transport, MenuItem item)
    {
        // base version is a no-op, derived classes can choose to handle sobject-specific stuff
        return null;
    }

    /**
     * Called when the detail view for this record was shown; records it as a recent item.
     */
    public void detailViewWasShown()
    {
        databases.getRecentItems().addRecentItem(getPrimaryId());
    }

    /**
     * Outputs an update Record with all field values.
     */
    public Record toRecord()
    {
        return toRecord(Record.Operation.Update, false);
    }

    /**
     * Outputs a Record with the field values, optionally only the fields valid for the operation.
     */
    public Record toRecord(Record.Operation op, boolean filterForServer)
    {
        Record r = new Record(getPrimaryId(), op);
        for (SCField f : fields)
        {
            // With filtering on, Add keeps Creatable fields and Update keeps Updatable fields; any
            // other operation keeps no fields. Fields whose string form is null are left out.
            if (!filterForServer || fieldIsValidForOperation(f, op))
            {
                final String fn = f.getName();
                final String sVal = UdasTypeMapper.toString(f.getType(), data.get(fn));
                if (sVal != null)
                {
                    r.put(fn, sVal);
                }
            }
        }
        return r;
    }

    private boolean fieldIsValidForOperation(SCField f, Record.Operation op)
    {
        return (op == Record.Operation.Add && f.hasFlag(SCField.Flag.Creatable)) ||
               (op == Record.Operation.Update && f.hasFlag(SCField.Flag.Updatable));
    }

    /**
     * Hook called after the local row of this record was inserted or updated.
     * @param wasUpdate
     */
    public void denormLocalRow(boolean wasUpdate)
    {
        // base version does nothing
    }

    public void setSObjectEditListener(SObjectEditListener l)
    {
        this.editListener = l;
    }

    public SObjectEditListener getSObjectEditListener()
    {
        return editListener;
    }
}
