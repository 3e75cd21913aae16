/*
 * Checks that an And filter whose clause is built a second time while its first build is still
 * running keeps its placeholders and binds matched.
 */
package com.salesforce.crm.datastore;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataFiltersTest {

    /** Two loaders of one list view build its clause at once: each gets one bind per placeholder. */
    @Test
    public void overlappingBuildsOfOneFilterKeepTheirBindsApart() {
        final DataFilters.And[] pricebook = new DataFilters.And[1];
        // On its first clause request this filter starts a second build of the same And before the
        // first finishes; it contributes no binds of its own.
        DataFilter secondLoaderStarts = new DataFilter() {
            boolean started;
            public String getWhereClause(String alias) {
                if (!started) {
                    started = true;
                    pricebook[0].getWhereClause(alias);
                }
                return "1=1";
            }
            public List<String> getBinds() {
                return null;
            }
        };
        pricebook[0] = new DataFilters.And(Arrays.asList(secondLoaderStarts, new SimpleValueDataFilter("Pricebook2Id", "=", "01s1")));
        String where = pricebook[0].getWhereClause("t");
        // Removing every '?' and comparing lengths counts the placeholders, which must equal the
        // binds collected, even with two builds overlapping.
        assertEquals(where.length() - where.replace("?", "").length(), pricebook[0].getBinds().size());
    }
}
