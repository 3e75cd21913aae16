/*
 * Line item record that takes its description from the referenced price book entry and copies that
 * entry's UnitPrice when PricebookEntryId is set. If the entry row or the PricebookEntry object
 * type is missing locally, the lookup logs at INFO and falls back to the base description.
 */
package com.salesforce.crm.datastore;

import java.util.List;
import java.util.logging.Level;

public class OpptyLineItemSObject extends SObject {
    public OpptyLineItemSObject(DatabaseManager mgr, String pkId, SCObject type, List<SCField> fields, TypedDataProvider src, boolean isNew) throws NoSuchRowException {
        super(mgr, pkId, type, fields, src, isNew);
    }

    @Override protected String calculateDescription() {
        String pbeId = stringValue("PricebookEntryId");

        try {
            // Throws InvalidSchemaReferenceException when PricebookEntry is not in the local
            // schema; that exception is caught below.
            SCObject pbe = databases.getSchemaFactory().getSCObjectNamedOrThrow("PricebookEntry");
            SObject product = makeSObject(databases, pbeId, pbe);
            return product.getDescription();
        } catch (NoSuchRowException e) {
            logger.log(Level.INFO, "referenced pricebook entry Id doesn't appear to exist locally", e);
        } catch (InvalidSchemaReferenceException e) {
            logger.log(Level.INFO, "PriceBookEntry is not mobilized", e);
        }

        // Reached only after one of the two exceptions was logged.
        return super.calculateDescription();
    }

    @Override
    public boolean setValue(SCField field, Object newValue, boolean markDirty) {
        if (!super.setValue(field, newValue, markDirty)) return false;

        if (field.getName().equals("PricebookEntryId")) {
            // inherit the UnitPrice field from the PricebookEntry
            SObject pbe = (SObject) valueForField(field);
            if (pbe != null) {
                Object price = pbe.valueForField("UnitPrice");
                setValueIfFieldExists("UnitPrice", price);
            }
        }

        return true;
    }
}
