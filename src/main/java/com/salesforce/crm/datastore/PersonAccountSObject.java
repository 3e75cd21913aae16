package com.salesforce.crm.datastore;

import com.salesforce.crm.activities.detail.DetailSections;

import java.util.Collections;
import java.util.List;

////
//// Both Account and Contact records are represented by this class.
////
//// An Account record is a person account when it has a PersonContactId pointing at the
//// correlated Contact.  A Contact record is a person contact when IsPersonAccount is true;
//// its AccountId then points at the complimentary Account record.

public class PersonAccountSObject extends SObject {

    public PersonAccountSObject(DatabaseManager mgr, String pkId, SCObject type, List<SCField> fields, TypedDataProvider src, boolean isNew) throws NoSuchRowException {
        super(mgr, pkId, type, fields, src, isNew);
    }

    /**
     * Any value in PersonContactId marks an Account as a person account.
     */
    @Override public boolean isPersonAccount() { return hasValueForField("PersonContactId"); }

    @Override public boolean isPersonContact() {
        Object o = valueForField("IsPersonAccount");
        // A missing or null IsPersonAccount counts as false.
        return (o != null) && (Boolean) o;
    }

    /**
     * A person account returns its Contact Id, and any Contact returns its AccountId, person
     * contact or not. Everything else gets null.
     */
    @Override public String getComplimentPersonRecordId() {
        return (isPersonAccount())
        ? stringValue("PersonContactId")
        : (isContact()
            ? stringValue("AccountId") : null);
    }


    private boolean isContact() {
        return type.isObject(StandardObject.Contact);
    }

    private boolean isAccount() {
        return type.isObject(StandardObject.Account);
    }

    /**
     * This hides the link to the paired record in the edit layout. Records that are not person
     * records keep the layout unchanged.
     */
    @Override public void updateEditLayoutFromRecordLoad(DetailSections sections) {
        if (isContact() && isPersonContact()) {
            sections.showHideItems(null, Collections.singletonList(type.getFields().get("AccountId")));
        } else if (isAccount() && isPersonAccount()) {
            sections.showHideItems(null, Collections.singletonList(type.getFields().get("PersonContactId")));
        }
    }
}
