/*
 * Holds one `SCForms` row (id, name, record type, edit and view layout ids, default flag) together
 * with its owning `SCObject`. The edit and view `SCLayout` objects are built on first request and
 * kept. Form-specific picklists are read once from `_formpicklist` and grouped into one
 * `SCPicklist` per field id. Each entry is tied to its field's full picklist.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Maps;
import com.salesforce.crm.db.CursorHelper;

import java.util.Map;

/**
 * a {@link SCForm}.
 */
public class SCFormImpl implements SCForm {
	private Map<Integer, SCPicklist> picklists;
	
	protected final int formId;
	protected final String name;
	protected final String recordTypeId;
	protected final int editId;
	protected final int viewId;
	protected final boolean defaultForm;

	protected final SCObject scobject;

	protected final DatabaseManager databases;

	protected SCLayout edit;
	protected SCLayout view;

	private String tostring;

	SCFormImpl(DatabaseManager mgr, CursorHelper c, SCObject obj) {
		formId = c.getInt("_id");
		name = c.getString("name");
		recordTypeId = c.getString("recordtype");
		editId = c.getInt("edit");
		viewId = c.getInt("view");
		// Any positive `_default` value counts as default.
		defaultForm = c.getInt("_default") > 0;
		scobject = obj;
		databases = mgr;
	}

	@Override
	public SCLayout getEdit(){
		if (edit == null){
			edit = new SCLayout(databases, this, editId, scobject);
		}
		return edit;
	}

	@Override
	public SCLayout getView(){
		if (view == null){
			view = new SCLayout(databases, this, viewId, scobject);
		}			
		return view;
	}
	
	Map<Integer, SCPicklist> getPicklists(){
		if (picklists == null) {
			Map<Integer, SCPicklist> res = Maps.newHashMap();

			// Ordering by field, then `sortOrder`, keeps each field's rows together and in display
			// order. That ordering is what lets `theField` hold only the last field looked up.
			CursorHelper c = databases.getSchemaDb().query("select * from _formpicklist where form=? order by field, sortOrder", String.valueOf(formId));
			SCField theField = null;
			try {
				while (c.moveToNext()) {					
					int fieldId = c.getInt("field");
					
					SCPicklist fieldPicklist = res.get(fieldId);					
					if (fieldPicklist == null) {
						fieldPicklist = new SCPicklist(fieldId);
						res.put(fieldId, fieldPicklist); //we haven't created this picklist yet for this form
					}
					
					//see if we need to use a new field item
					if (theField == null || theField.getFieldId() != fieldId) {
						theField = scobject.getFieldWithId(fieldId);
					}
					
					// Each entry is built from the form row plus the field's full picklist.
					SCPicklistEntry entry = new SCPicklistEntry(c, theField.getPicklist());
					fieldPicklist.addItem(entry);
				}
			} finally {
				c.close();
			}
			
			this.picklists = res;
		}
		return picklists;
	}
	
	@Override
	public SCPicklist getPicklist(int fieldId){
		// Returns null for a field that has no form-specific rows.
		return getPicklists().get(fieldId);
	}

	@Override
	public int getFormId() {
		return formId;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getRecordTypeId() {
		return recordTypeId;
	}

	@Override
	public boolean isDefaultForm() {
		return defaultForm;
	}

	@Override
	public String toString(){
		if (tostring == null) {
			// Example: a default form named "Sales" gives "* Sales". The string is built once and
			// cached.
			tostring = (isDefaultForm() ? "* " : "") + getName();
		}
		return tostring;
	}
}
