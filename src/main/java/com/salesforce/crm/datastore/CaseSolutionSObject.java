package com.salesforce.crm.datastore;

import java.util.List;
import java.util.logging.Level;

/**
 * Uses the linked Solution's description as this record's description when that Solution can be
 * loaded.
 */
public class CaseSolutionSObject extends SObject {

    public CaseSolutionSObject(DatabaseManager dbMgrToUse, String primaryTable,
            SCObject schema,
            List<SCField> cursorFields,
            TypedDataProvider sideloadData, boolean isLocalToDevice) throws NoSuchRowException {

        super(dbMgrToUse, primaryTable, schema, cursorFields, sideloadData, isLocalToDevice);
    }

    /**
     * Special case solutionsobject to return the description of the solution it is related to.
     * <p>
     * 
     * This processing must support arriving CaseSolutions for which the Solution is local already and visible to the user,
     * or for which the solution itself is not local or not mobilized.
     * 
     * @return the value of the description for the Solution that is referenced by this item, or the default
     *      description when the solution can't be loaded.
     */
    @Override
    protected String calculateDescription() {
        try {
            // Both a missing local Solution row and a Solution type absent from the schema fall
            // through to the base description instead of propagating.
            SObject sol = SObject.makeSObject(databases, stringValue( "SolutionId"), databases.getSchemaFactory().getSCObjectNamedOrThrow("Solution"));
            return sol.getDescription();
        } catch (NoSuchRowException e) {
            logger.log(Level.INFO, "referenced solution doesn't appear to exist locally", e);
        } catch (InvalidSchemaReferenceException e) {
            logger.log(Level.INFO, "Solution is not mobilized", e);
        }
        return super.calculateDescription();
    }

}
