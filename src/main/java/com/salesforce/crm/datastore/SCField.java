/*
 * Wraps one row of field metadata read from the schema database. Scalar attributes are copied from
 * the cursor in the constructor, and the `flags` int is decoded through `Flag` bit masks. The
 * parsed type, picklist items, referenced objects and dependent fields are looked up on first
 * request through the `DatabaseManager` and then kept in fields. The same data also backs the
 * `Field` interface, typed value reads, sort descriptors and field paths.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;
import com.salesforce.crm.Uris;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCField implements Field{

	private static final Logger logger = AXMLog.getLogger(SCField.class);

	/**
	 * `valueOfIngoringCase` trims the input and compares it to each constant name ignoring case,
	 * so " picklist " gives `Picklist`. Null throws `NullPointerException`, and an unmatched name
	 * throws `IllegalArgumentException`.
	 */
	public enum FieldType { AnyType, Base64, Boolean, Combobox, Currency, Double, Date, Datetime, Email, Id, Int,  Multipicklist,  Percent,  Phone, Picklist, Reference, String, Textarea, Url ;
		static FieldType valueOfIngoringCase(String val){
			if (val == null){
				throw new NullPointerException("val can't be null");
			}
			
			String tVal = val.trim();
			
			for (FieldType t : FieldType.values()){
				if (t.name().equalsIgnoreCase(tVal)){
					return t;
				}
			}
			
			throw new IllegalArgumentException("'"+ val + "' is not a constant in the enum SCField.FieldType");
		}
	}
	
	/**
	 * The bit for each constant is its declaration position, so the order here must match how the
	 * stored `flags` int was written. Inserting or reordering constants would misread every field.
	 */
	public enum Flag{
        Custom,
        Nillable,
        Name,
        DefaultOnCreate,
        Filterable,
        Updatable,
        HTML,
        Creatable,
		Calculated,
		/** a auto-numb field */
		Autonumber,
		RestrictedPicklist,
		DependentPicklist,
		ExternalId,
		Truncated, 
		BarcodeSanner, 
		MagstripeReader;
		
		protected final int mask;
		Flag(){
			// `ordinal()` sets the bit: `Custom` gets 1, `Nillable` 2, `Calculated` 256 and
			// `MagstripeReader` (ordinal 15) 32768, so all 16 masks fit in an int.
			mask = 1 << ordinal();			
		}
	};
	
	private final DatabaseManager mgr;
	
	/**
	 * `picklist`, `references`, `dependentFields` and `type` stay null until their getter first
	 * fills them, and are then reused.
	 */
	private SCPicklist picklist;
	
	private List<SCObject> references;
	
	private List<SCField> dependentFields;
	
	private FieldType type;
	
	private final int fieldId;
	private final String name;
	private final String label;
	private final int objectId;
	/**
	 * Bitwise OR of `Flag` masks, tested by `hasFlag`.
	 */
	private final int flags;
	private final String typeString;
	
	private final int length;
	private final int maxLength;
	private final int digits;
	private final int precision; 
	private final int scale;
	private final int controllerFieldId;	
	
	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on a field row.
	 */
	SCField(DatabaseManager mgr, CursorHelper c){
		this.fieldId = c.getInt("_id");
		this.name = c.getString("name");
		
		//the label isn't always set, if not fall back to the name
		String lbl = c.getString("label");
		if (lbl == null || lbl.length() ==0){
			lbl = name;
		}
		
		this.label = lbl;
		this.objectId = c.getInt("object");
		this.flags = c.getInt("flags");
		this.typeString = c.getString("type");
		this.length = c.getInt("length");
		this.maxLength = c.getInt("maxlen");
		this.digits = c.getInt("digits");
		this.precision = c.getInt("precision");
		this.scale = c.getInt("scale");
		this.controllerFieldId = c.getInt("controller");
		this.mgr = mgr;		
	}
	
	public int getFieldId() {
		return fieldId;
	}
	
	public int getObjectId() {
		return objectId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLabel(){
		return label;
	}

	public int getLength() {
		return this.length;
	}	
	
	public int getMaxLength(){
		return this.maxLength;
	}
	
	public int getDigits() {
		return this.digits;
	}	
	
	public int getPrecision() {
		return this.precision;
	}	

	public int getScale() {
		return this.scale;
	}	
	
	public int getControllerFieldId(){
		return controllerFieldId;
	}


	public SCField getControllerField(){
		return getSCObject().getFieldWithId(controllerFieldId);
	}
	
	/**
	 * returns the value index of the given value of this controlling field: for a boolean
	 * field 1 for true and 0 for false or null, for a picklist the index of the item with
	 * that value.
	 */
	public Integer getControllerValueIndexWithValue(Object fieldValue) {
		// Casts `fieldValue` to `Boolean` or `String`, so a value of another class throws
		// `ClassCastException`. For example, a Boolean controller with `true` gives 1.
		Integer valueIndex;
		
		if (getType() == FieldType.Boolean) {
			if (fieldValue == null) {
				valueIndex = 0;
			} else {
				valueIndex = ((Boolean) fieldValue).booleanValue() ? 1 : 0;
			}			
			
		} else if (getType() == FieldType.Picklist) {			
			valueIndex = getPicklist().getIndexOfItemWithValue((String) fieldValue);			
			
		} else {
			throw new RuntimeException("SCField.getControllerValueIndexWithValue(" + fieldValue + ") called with unexpected type of master field : " + getType() + " masterName:" + getName());
		}		
		return valueIndex;
	}

	/**
	 * if this is a controlling field for dependent picklists this will return the fields. If it's not a controlling field
	 * the list will be empty.
	 */
	public List<SCField> getDependentFields(){
		// On the first call, scans every field of the owning object and keeps those flagged
		// `DependentPicklist` whose controller id equals this field's id. The list is then cached
		// as unmodifiable.
		if (dependentFields == null) {
			List<SCField> deps = Lists.newArrayList();

			for (SCField f : getSCObject().getFields().values()) {
				if (f.hasFlag(Flag.DependentPicklist) && f.getControllerFieldId() == fieldId) {
					deps.add(f);
				}
			}

			dependentFields = Collections.unmodifiableList(deps);
		}
		return dependentFields;
	}

	public boolean hasFlag(Flag f){
		// Example: flags 2049 is `Custom` (1) plus `DependentPicklist` (2048), so
		// `hasFlag(DependentPicklist)` is true and `hasFlag(Nillable)` is false.
		return (flags & f.mask) != 0;
	}

	/**
	 * Called with no flags, the loop never runs and the result is true.
	 */
	public boolean hasFlags(Flag... flags){
		for(Flag f : flags) {
			if(!hasFlag(f)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Picks the size limit for a text input from a different attribute per type, and throws for
	 * types that have no text limit.
	 */
	public int getMaxLengthOfTextInput(){
		int retVal;
		
		switch(getType()) {
			case Currency:			
			case Percent:
			case Double:
			{				
				//this is the precision n.mmm -> precison is total and n.xx + 1 for the deciamal point
				retVal = getPrecision() + 1;
				break;
			}
			case Textarea:{
				int len = getMaxLength();
				
				if (0 == len) {
					len = getLength(); // fall back to the length when no max length is set
				}
				
				retVal = len;
				break;
			}			
			case Email:			
			case Phone:
			case Url:
			case String:
			case Id:{
				retVal = getLength();
				break;
			}
						
			case Int:{
				retVal = getDigits();
				break;
			}
			
			// Boolean, Date, Picklist, Reference and the other unlisted types end here.
			default:				
				throw new RuntimeException("unexpected call to getMaxLengthOfTextInput for field " + getName() + " of type " + getType());				
		}
		
		return retVal;
	}
	
	public FieldType getType(){
		// If `typeString` is null or unknown, this throws and `type` stays null, so every later
		// call throws again.
		if (type == null){
			type = FieldType.valueOfIngoringCase(typeString);			
		}
		return type;
	}
	
	public List<SCObject> getReferences(){
		if (references == null){			
			// Joins `_fieldReferences` to `scobjects` to get the names of the objects this field
			// can point to. Each name is then resolved through the schema factory.
			CursorHelper c = mgr.getSchemaDb().query("select o.name from _fieldReferences r inner join scobjects o on r.object = o._id where r.field=?", String.valueOf(fieldId));
			try{
				List<SCObject> res = Lists.newArrayListWithCapacity(6);
				
				SCFactory factory = mgr.getSchemaFactory();
				
				while(c.moveToNext()){
					try {
						res.add(factory.getSCObjectNamedOrThrow(c.getString(0)));
					} catch (InvalidSchemaReferenceException e) {
						// A name with no matching `SCObject` is skipped, so the list can be
						// shorter than the number of rows.
						logger.log(Level.WARNING, "reference to " + c.getString(0) + " is broken, this SCObject doesn't exist", e);
					}
				}
				
				references = res;
			}finally{
				// The cursor is closed even when resolution throws a runtime exception. In that
				// case `references` stays null and the next call queries again.
				c.close();
			}
		}
		return references;
	}
	
	public SCPicklist getPicklist(){
		// This check runs only when assertions are enabled. Otherwise any type loads whatever
		// `_picklist` rows exist for this field id.
		assert getType() == FieldType.Picklist || getType() == FieldType.Multipicklist;
		
		if (picklist == null){
			// Items are added in `sortorder` order, so picklist positions follow that column.
			CursorHelper c = mgr.getSchemaDb().query("select * from _picklist where field=? order by sortorder", String.valueOf(fieldId));
			try{
				SCPicklist res = new SCPicklist(fieldId);
				while(c.moveToNext()){
					res.addItem(new SCPicklistEntry(c));
				}
				picklist = res;
			}finally{
				c.close();
			}
		}
		return picklist;
	}

	@Override
    public String getFieldName() {
        return name;
    }

	@Override
    public ColumnType getColumnType() {
        // Derived from the raw type string, not from the parsed `FieldType`.
        return ColumnType.fromSfdcType(typeString);
    }

	@Override
    public String getColumnName() {
        return name;
    }

	@Override
    public boolean isPrimaryKey() {
        // Only an Id-typed field named exactly "Id" (case-sensitive) is the key. Other Id-typed
        // fields are not.
        return getType() == FieldType.Id && name.equals("Id");
    }

	@Override
	public Object getValueFromRecord(ValueProvider<String> src) {
		// Reads the raw string stored under this field's name and converts it according to the
		// parsed type.
		return UdasTypeMapper.fromString(getType(), src.get(getName()));
	}
	
	public Object getTypedValue(TypedDataProvider src){
		return getTypedValue(src, getName());
	}
	
	/**
	 * `fn` lets callers read the value under another column name. Every type not listed, such as
	 * `Picklist`, `Reference` or `Id`, is read as a string.
	 */
	public Object getTypedValue(TypedDataProvider src, String fn){
		switch(getType()){
			case Int:{
				return src.intValue(fn);
			}
			case Double:
			case Percent:
			case Currency:{
				return src.doubleValue(fn);
			}
			case Boolean:{
				return src.boolValue(fn);
			}		
			case Date:
				return src.dateValue(fn);
			case Datetime:
				return src.dateTimeValue(fn);
			case Base64:
				return src.blobValue(fn);				
			default:{
				return src.stringValue(fn);
			}
		}
	}

	public boolean isWeblinkOrVisualforceLink(SObject row){
		return isWeblinkOrVisualforceLink(row.valueForField(getName()));
	}
	
	public boolean isWeblinkOrVisualforceLink(Object value){
		// Short-circuiting means `value` is cast to `String` only for calculated String fields. A
		// non-String value there throws `ClassCastException`.
		return hasFlag(Flag.Calculated) && getType() == FieldType.String && Uris.isWebOrVisualforceLink((String)value);
	}

	public SCObject getSCObject() {
		try {
			// Resolves the owning object on every call, and turns a missing object into an
			// unchecked exception.
			return mgr.getSchemaFactory().getSCObjectWithIdOrThrow(objectId);
		} catch (InvalidSchemaReferenceException ex) {
			throw new RuntimeException(ex);
		}
	}

	public SortDescriptor makeSortDescriptor(boolean ascending){
		SortDescriptor d;
		// Reference fields get `ReferenceFieldSortDescriptor`, and every other type gets
		// `SortDescriptorImpl`.
		switch (getType()){
			case Reference:{
				d = new ReferenceFieldSortDescriptor(this, ascending);
				break;
			}
			default:{
				d = new SortDescriptorImpl(this, ascending);
				break;
			}
		}
		return d;
	}

	public FieldPath makeFieldPath(){
		return makeFieldPath(null);
	}

	/**
	 * returns a path containing this field, if this field is a reference
	 * (e.g. getType() == Reference) the path created will have two elements
	 * <pre>
	 * [this]
	 * </pre>
	 * or
	 * <pre>
	 * [this]
	 * [name field of the referenced object, or "name" if there are several]
	 * </pre> 
	 * @param alias optional alias name for the begining of the path, defaults to the column name
	 * @return the path
	 */
	public FieldPath makeFieldPath(String alias){
		if (alias == null){
			alias = getColumnName();
		}

		FieldPathElement f = new FieldPathElement(this);

		FieldPath path;
		if (getType() == FieldType.Reference){
			List<SCObject> refs = getReferences();

			FieldPathElement name;
			// Exactly one referenced object uses its name field. Zero or several fall back to the
			// literal element "name".
			if (refs.size() == 1){
				name = new FieldPathElement(refs.get(0).getNameField());
			}else{
				name = new FieldPathElement("name");
			}

			path = new FieldPath(alias, f, name);
		}else{
			path = new FieldPath(alias, f);
		}
		return path;
	}
	
	@Override
	public String toString() {
		return this.getName();
    }

	@Override
    public int hashCode() {
	    // Combines the same three values that `equals` compares (`fieldId`, `name`, `objectId`),
	    // so equal fields hash alike.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + fieldId;
	    result = prime * result + ((name == null) ? 0 : name.hashCode());
	    result = prime * result + objectId;
	    return result;
    }
	
	@Override
    public boolean equals(Object obj) {
	    if(this == obj)
		    return true;
	    if(obj == null)
		    return false;
	    // Comparing classes rather than using `instanceof` means a subclass instance never equals
	    // an `SCField`.
	    if(getClass() != obj.getClass())
		    return false;
	    SCField other = (SCField)obj;
	    if(fieldId != other.fieldId)
		    return false;
	    if(name == null) {
		    if(other.name != null)
			    return false;
	    } else if(!name.equals(other.name))
		    return false;
	    if(objectId != other.objectId)
		    return false;
	    return true;
    }
}
