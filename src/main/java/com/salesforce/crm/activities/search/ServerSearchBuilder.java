/*
 * Builds a search statement once, at construction, and keeps it unchanged. The statement covers
 * either every searchable object type from the factory or one given type. startSearch sends that
 * statement to the search transport, tagged with the caller's search id. The statement has the
 * form "Find {term*} IN ALL FIELDS RETURNING objects LIMIT n".
 */
package com.salesforce.crm.activities.search;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.SCFactory;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.crm.util.TextUtil;

import java.util.Collection;
import java.util.List;

public class ServerSearchBuilder {

    private final String sosl;

    public ServerSearchBuilder(SCFactory sf, String searchTerm, int maxRecords) {
        // For example, the term "acme", searchable type expressions A and B, and a limit of 50
        // give "Find {acme*} IN ALL FIELDS RETURNING A,B LIMIT 50".
        sosl = buildFindStatement(searchTerm) + buildObjectList(sf) + " LIMIT " + maxRecords;
    }

    public ServerSearchBuilder(String searchTerm, SCObject type, int maxRecords) {
        // Uses the single-type filter usage, where the global form uses the global-search usage.
        sosl = buildFindStatement(searchTerm) + type.getSOSLSearchObjectExpr(SCObject.FilterUsage.SingleTypeSearch) + " LIMIT " + maxRecords;
    }

    public String getSosl() {
        return sosl;
    }

    public void startSearch(Context ctx, long searchId) {
        // The id is used twice: searchId 7 yields the name "SDSearch-7" and the string "7".
        TransportService.SEARCH.startSoslQuery(ctx, sosl, "SDSearch-" + searchId, String.valueOf(searchId));
    }

    private static String buildFindStatement(String searchTerm) {
        // The term is escaped first and the * is added afterwards, so the * itself is never
        // escaped.
        return "Find {" + TextUtil.escapeSOSLReservedChars(searchTerm) + "*} IN ALL FIELDS RETURNING ";
    }

    private static String buildObjectList(SCFactory factory) {
        // Types appear in the order of the factory map's values, and types without the Searchable
        // flag are skipped.
        Collection<SCObject> objects = factory.getAllObjects().values();
        List<String> names = Lists.newArrayListWithCapacity(objects.size());
        for (SCObject o : objects) {
            if (o.hasFlag(SCObject.Flag.Searchable)) {
                names.add(o.getSOSLSearchObjectExpr(SCObject.FilterUsage.GlobalSearch));
            }
        }
        // Joined with a bare comma and no spaces.
        return Joiner.on(",").join(names);
    }
}
