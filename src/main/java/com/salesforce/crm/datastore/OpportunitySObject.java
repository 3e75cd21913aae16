/*
 * When StageName is set, copies the matching stage's probability and forecast category into the
 * Probability and ForecastCategoryName fields. The stage table is loaded lazily from the database
 * manager, either by loadSupportDataForEdit or on first use through getOppStages.
 */
package com.salesforce.crm.datastore;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class OpportunitySObject extends SObject {
    /**
     * Stage lookup table; null until first loaded.
     */
    private SFOpportunityStages oppStages;

    public OpportunitySObject(DatabaseManager mgr, String pkId, SCObject type, List<SCField> fields, TypedDataProvider src, boolean isNew) throws NoSuchRowException {
        super(mgr, pkId, type, fields, src, isNew);
    }

    @Override
    public void loadSupportDataForEdit() {
        super.loadSupportDataForEdit();
        // The null check keeps repeated loads from rebuilding the stage table.
        if (oppStages == null) {
            oppStages = new SFOpportunityStages(databases);
        }
    }

    private SFOpportunityStages getOppStages() {
        if (oppStages == null) loadSupportDataForEdit();
        return oppStages;
    }

    @Override
    public boolean setValue(SCField field, Object val, boolean markDirty) {
        // When the base class rejects the value, false is returned with no dependent updates.
        if (!super.setValue(field, val, markDirty)) return false;

        if (field.getName().equals("StageName")) {
            // The stage is found by the value's text as master label; an unknown stage leaves
            // Probability and ForecastCategoryName unchanged.
            SFOpportunityStages.Stage s = getOppStages().getStageWithMasterLabel(val.toString());
            if (s != null) {
                setValueIfFieldExists("Probability", s.getProbabilty());
                setValueIfFieldExists("ForecastCategoryName", s.getForecastCategory());
            }
        }

        return true;
    }
}
