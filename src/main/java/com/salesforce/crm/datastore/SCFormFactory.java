/*
 * Builds `SCForm` objects for an `SCObject` from rows of the schema database's `SCForms` table,
 * passing each row to `type.makeSCForm`. Every single-form lookup goes through `loadForm`, which
 * uses the first matching row, logs a warning when none match, and then throws or returns null as
 * the caller chooses. `loadFormForSObject` tries the record's `RecordTypeId` first and falls back
 * to the master form, the available row whose `recordType` is empty.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.db.QueryHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * makes {@link SCForm} objects.
 */
class SCFormFactory {
	private static final Logger logger = AXMLog.getLogger(SCFormFactory.class);

	private final DatabaseManager mgr;

	SCFormFactory(DatabaseManager mgr){
		this.mgr = mgr;
	}

	SCForm loadFormForSObject(SObject obj, SCObject type) {
		String recordtype = obj.stringValue("RecordTypeId");

		SCForm form;
		// This lookup passes false so a miss returns null instead of throwing, letting control
		// reach the master-form fallback.
		if (recordtype != null) {
			form = loadForm(type,
			        String.format("Couldn't find form for object %d (%s) recordType %s", type.getObjectId(), type.getName(), recordtype), false, "object=? and recordtype=?",
			        String.valueOf(type.getObjectId()), recordtype);

			if (form != null) {
				return form;
			}
		}

		// Also reached when the record has no `RecordTypeId`. It throws if no master form exists.
		form = loadMasterForm(type);

		return form;
	}

	SCForm loadMasterForm(SCObject type) {
		return loadForm(type, 
				String.format("couldn't find master form for object %d (%s)", type.getObjectId(), type.getName()),
				true, 
				"object=? and available=1 and recordType=''", String.valueOf(type.getObjectId()));
	}

	SCForm loadDefaultForm(SCObject type) {
		return loadForm(type, 
				String.format("couldn't find default form for object %d (%s)", type.getObjectId(), type.getName()),
				true, 
				"object=? and available=1 and _default=1", String.valueOf(type.getObjectId()));
	}
	
	SCForm laodFormWithId(SCObject type, int formId){
		return loadForm(type, 
				String.format("couldn't find a form with id %d for object %s (%s)", formId, type.getObjectId(), type.getName()), 
				true, 
				"object=? and _id=?", String.valueOf(type.getObjectId()), String.valueOf(formId));
	}

	List<SCForm> loadAvailableForms(SCObject type) {
		List<SCForm> res;
		
		// The count falls back to 0 when the query gives no result.
		int numTypes = (int) QueryHelper.countQuery(mgr.getSchemaDb(), 0L, "select count(*) from SCForms where object=? and available=1", String.valueOf(type.getObjectId()));

		//the default form is considered available, so when there is
		//only one available form it is the default one
		if (numTypes == 1){
			// With one available form, this requires it to carry `_default=1`. Otherwise
			// `loadDefaultForm` throws.
			res = Collections.singletonList(loadDefaultForm(type));
		}else{
		
			res = Lists.newArrayListWithCapacity(numTypes);

			// With zero or several available forms, only those with a non-empty record type are
			// listed, sorted by name, so the master form is left out.
			CursorHelper c = query("select * from SCForms where object=? and available=1 and (recordType is not null and recordType != '') order by name asc", String.valueOf(type.getObjectId()));
			try {
				while (c.moveToNext()) {
					res.add(type.makeSCForm(mgr, c));
				}
			} finally {
				c.close();
			}

			if (res.size() == 0){
				logger.warning("Couldn't find any available forms for object " + type.getObjectId() + " (" + type.getName() +")");
			}
		}

		return res;
	}	

	private SCForm loadForm(SCObject type, String notfoundLogEntry, boolean throwException, String whereClause, String... binds){
		CursorHelper c = query("select * from SCForms where "+ whereClause, binds);
		try {
			// When several rows match, only the first is used.
			if (c.moveToFirst()) {
				return type.makeSCForm(mgr, c);
			}
		} finally{
			c.close();
		}
		
		logger.warning(notfoundLogEntry);

		if (throwException){
			// Reached only after the cursor is closed in the finally block.
			throw new RuntimeException("Invalid schema database, missing form data");
		}
		return null;
	}

	private CursorHelper query(String sql, String... binds){
		return mgr.getSchemaDb().query(sql, binds);
	}
}
