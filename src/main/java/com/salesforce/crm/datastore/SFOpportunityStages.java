/*
 * Loads every row of the SFOpportunityStage data table once, at construction, into an unmodifiable
 * map of Stage records keyed by lower-cased master label. When the OpportunityStage schema object
 * is available, its ForecastCategory field is used to replace each stage's forecast category value
 * with that picklist entry's label. If the object is missing, a warning is logged and the raw
 * values are kept. Lookups by master label ignore case.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Maps;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AXMLog;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookup table for Stage details
 */
class SFOpportunityStages {
    private static final Logger logger = AXMLog.getLogger(SFOpportunityStages.class);

    static class Stage {
        final private String id;
        final private String masterLabel;
        final private double probablity;
        final private String forecastCategory;
        final private boolean isClosed;
        final private boolean isWon;

        Stage(CursorHelper c, SCField opportunityFoldField) {
            id = c.getString("Id");
            masterLabel = c.getString("MasterLabel");
            String fc = c.getString("ForecastCategory", null);
            probablity = c.getDouble("DefaultProbability");
            isClosed = c.boolValue("IsClosed");
            isWon = c.boolValue("IsWon");

            // The raw forecast category is kept when the field is unavailable, the row has no
            // category, or the value is not in the field's picklist.
            if (opportunityFoldField != null && fc != null) {
                SCPicklistEntry e = opportunityFoldField.getPicklist().getItemWithValue(fc);
                if (e != null) {
                    fc = e.getLabel();
                }
            }
            forecastCategory = fc;
        }

        String getId() {
            return id;
        }

        String getMasterLabel() {
            return masterLabel;
        }

        String getForecastCategory() {
            return forecastCategory;
        }

        double getProbabilty() {
            return probablity;
        }

        boolean isClosed() {
            return isClosed;
        }

        boolean isWon() {
            return isWon;
        }
    }

    final private Map<String, Stage> stages;

    SFOpportunityStages(DatabaseManager manager) {
        SCField opportunityFoldField = null;
        try {
            final SCObject opportunityObject = manager.getSchemaFactory().getSCObjectNamedOrThrow("OpportunityStage");
            opportunityFoldField = opportunityObject.getFields().get("ForecastCategory");
        } catch (InvalidSchemaReferenceException ex) {
            // Missing metadata is not fatal: stages still load, just without forecast category
            // labels.
            logger.log(Level.WARNING, "Opportunity Stage metadata doesn't appear to be available", ex);
        }
        CursorHelper s = manager.getDataDb().query("select * from SFOpportunityStage");
        Map<String, Stage> result = Maps.newHashMap();
        try {
            while (s.moveToNext()) {
                Stage o = new Stage(s, opportunityFoldField);
                // Keys are lower-cased, so labels that differ only in case collide and the later
                // row replaces the earlier one.
                result.put(o.getMasterLabel().toLowerCase(), o);
            }
        } finally {
            s.close();
        }
        stages = Collections.unmodifiableMap(result);
    }

    Stage getStageWithMasterLabel(String name) {
        // Lower-cases the argument to match the keys, so "Closed Won" and "closed won" find the
        // same stage.
        return stages.get(name.toLowerCase());
    }
}
