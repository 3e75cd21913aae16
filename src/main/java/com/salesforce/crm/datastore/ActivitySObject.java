package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;
import com.salesforce.crm.PhoneEvent;
import com.salesforce.crm.activities.detail.DetailSections;

import java.util.List;
import java.util.logging.Level;

/**
 * Common base for activity type objects that special-cases the WhoId and WhatId logic.
 */
public class ActivitySObject extends SObject {
    public ActivitySObject(DatabaseManager dbMgrToUse, String table,
            SCObject objectSchema, List<SCField> fields,
            TypedDataProvider src, boolean local) throws NoSuchRowException {
        super( dbMgrToUse, table, objectSchema, fields, src, local);
    }
    
    
    /**
     * Special casing on top of the base SObject because we need to treat WhatId as the proper field name when
     * we're initialized with a new parent of type Account.
     */
    @Override
    public void initializeForParent(SCField relationshipField, String parentId) {
        // AccountId is swapped for WhatId only when the activity type has both fields. Otherwise
        // the caller's relationship field is used unchanged.
        SCField fAccountId = getSCObject().getFields().get("AccountId");
        SCField fWhatId = getSCObject().getFields().get("WhatId");
        if (fAccountId != null && fWhatId != null && fAccountId.equals(relationshipField)) {
            // We're instantiating for an Account being edited in relationship to WhatId rather than AccountId            
            relationshipField = fWhatId;
        }
        super.initializeForParent(relationshipField, parentId);
    }
    
    /**
     * Copies WhatId into AccountId when WhatId references an account.
     */
    @Override
    public void denormLocalRow(boolean useStateChanges) {
        // Super runs first so the row is written before the UPDATE below overwrites AccountId from
        // the row's WhatId column.
        super.denormLocalRow(useStateChanges);
        String whatIdValue = stringValue("WhatId");
        SCField fAccountId = getSCObject().getFields().get("AccountId");
        SCObject accountObject = databases.getSchemaFactory().getSCObjectNamed("Account");
        if (fAccountId != null && accountObject != null) {
            // An account is recognised by the Account schema's id prefix. A null or non-account
            // WhatId leaves AccountId as super wrote it.
            if (whatIdValue != null && whatIdValue.startsWith(accountObject.getPrefix())) {
                // copy over WhatId to AccountId
                databases.getDataDb().execSQL("UPDATE " + getSCObject().getTableName() + " SET AccountId=WhatId Where Id=?", getPrimaryId());
            }
        }
    }

    @Override
    public void updateEditLayoutFromRecordLoad(DetailSections sections) {
        updateEditLayout(sections);
    }
    
    /**
     * Common logic stacked upon subclasses that:
     * a) modifies contents of sections directly
     * b) calls on additionalUpdateEditLayoutFromFieldChange so subclasses can request an update of sections.
     */
    @Override
    final public boolean updateEditLayoutFromFieldChange(SCField field, Object oldValue, Object newValue,
            DetailSections sections) {
        boolean needsUpdate = false;
        // The base class result is always ORed into the return value, even when nothing here asks
        // for an update.
        boolean superNeedsUpdate = super.updateEditLayoutFromFieldChange(field, oldValue, newValue, sections);
        
        if( field.getName().equals( "WhoId")) {
            // A Lead hides the What field.
            needsUpdate = checkWhoIdIsALead( (String) oldValue, (String) newValue);
            // Picking a person contact while WhatId is empty links WhatId to the contact's person account
            checkWhoIdIsAPersonContact( (String) oldValue, (String) newValue);
        }
        
        // We allow the subclass to determine when it needs an update of the DetailSections UI
        boolean customUpdateNeeded = additionalUpdateEditLayoutFromFieldChange( field,  oldValue,  newValue,  sections);
        // The layout is rebuilt once here, even when both the lead check and the subclass ask for
        // it.
        if( needsUpdate || customUpdateNeeded) {
            updateEditLayout( sections);
            needsUpdate = true;
        }
        
        return needsUpdate || superNeedsUpdate;
    }
    
    /**
     * Clears WhatId when WhoId becomes a Lead and returns whether the lead status of WhoId changed.
     */
    private boolean checkWhoIdIsALead(String oldValue, String newValue) {
        // Moving from one lead to another returns false, so the layout refreshes only when WhoId
        // crosses between lead and non-lead.
        boolean isLead = isALead(newValue);
        boolean wasLead = isALead(oldValue);
        // Whenever a Lead comes, WhatId immediately loses its value
        if( isLead && !wasLead) {
            setValueIfFieldExists( "WhatId", null);
        }
        return isLead != wasLead;
    }

    private void checkWhoIdIsAPersonContact(String oldValue, String newValue) {
        boolean isContact = databases.getSchemaFactory().isIdOfType(newValue, "Contact");
        // An existing WhatId is never overwritten here; only an empty one is filled from the
        // person account.
        if( isContact && !hasValueForField("WhatId")) {
            // Check to see if the contact is for a person account
            SCObject schemaContact = databases.getSchemaFactory().getSCObjectNamed( "Contact");
            SCField fIsPersonAccount = schemaContact.getFields().get("IsPersonAccount");
            SCField fAccountId = schemaContact.getFields().get("AccountId");
            if( fIsPersonAccount != null && fAccountId != null) {
                // A contact that isn't stored locally only logs a warning, and WhatId stays empty.
                try {
                   SObject so = SObject.makeSObject( databases, newValue, schemaContact, Lists.newArrayList( fAccountId, fIsPersonAccount), null, false);

                   if( so.isPersonContact()) {
                       setValueIfFieldExists( "WhatId", so.getComplimentPersonRecordId() );
                   }
                } catch( NoSuchRowException e) {
                    logger.log(Level.WARNING, "Unable to load contact record for selected WhoId", e);
                }
            }
        }
    }
    
    /**
     *  Subclasses make their own checks here and return whether the edit layout needs an update.
     */
    protected boolean additionalUpdateEditLayoutFromFieldChange(SCField field, Object oldValue, Object newValue,
            DetailSections sections) {
        return false;
    }

    

    protected boolean isALead(String id) {
        return databases.getSchemaFactory().isIdOfType(id, "Lead");
    }
    
    protected boolean shouldShowWho() {
        return true;
    }
    
    protected boolean shouldShowWhat() {
        // This must agree with checkWhoIdIsALead, which clears WhatId at the moment WhoId becomes
        // a lead.
        return !isALead( (String) valueForField( "WhoId"));
    }
    
    /**
     * Collects the fields to show and hide and applies them to the sections.
     */
    private void updateEditLayout(DetailSections sections) {
        List<SCField> toShow = Lists.newArrayList();
        List<SCField> toHide = Lists.newArrayList();
        addToShowHide(sections, toShow, toHide);
        sections.showHideItems(toShow, toHide);
    }

    protected void addIfExists(List<SCField> showOrHide, String ... fieldNames) {
        for (String fieldName : fieldNames) {
            SCField f = type.getFields().get(fieldName);
            if( f != null) {
                showOrHide.add(f);
            }
        }
    }

    protected void addToShowHide(DetailSections sections, List<SCField> toShow, List<SCField> toHide) {
        addIfExists(shouldShowWho() ? toShow : toHide, "WhoId");
        addIfExists(!shouldShowWhat() ? toHide : toShow, "WhatId");
    }


    /**
     * Implement initializeLogACall so that activity type records check relationships that are to a 
     * person account and also that add a 'call' subject to the record.
     */
    @Override
    public void initializeLogACall(SObject parent, PhoneEvent callDetails) {
        // A field is set only when it can reference the parent's type; the complementary person
        // record then fills the other field.
        if( setWhoWhat( "WhoId", parent) && parent.isPersonContact()) {
            setValueIfFieldExists( "WhatId", parent.getComplimentPersonRecordId(), false);
        }
        // This runs after the WhoId branch, so when WhatId also references the parent's type it
        // gets the parent id, replacing any complement set above.
        if( setWhoWhat( "WhatId", parent) && parent.isPersonAccount()) {
            setValueIfFieldExists( "WhoId", parent.getComplimentPersonRecordId(), false);
        }
        
        SCField fSubject = getSCObject().getFields().get("Subject");
        if( fSubject != null) {
            // Subject gets the label of the "call" picklist entry. Without such an entry Subject
            // is left as it was.
            SCPicklistEntry call = fSubject.getPicklist().getItemWithValue("call");
            if( call != null) {
               setValue(fSubject, call.getLabel(), false);
            }
        }
    }

    private boolean setWhoWhat( String fieldName, SObject parent) {
        boolean didSet = false;
        SCField field = getSCObject().getFields().get( fieldName);
        // If the field can't reference the parent's type, the field is untouched and false is
        // returned.
        if( field != null && field.getReferences().contains( parent.getSCObject())) {
            setValue(field, parent.getPrimaryId(), false);
            didSet = true;
        }
        return didSet;
    }
    

}
