/*
 * Builds the where clause and bind list for an activity related list under an account. For a
 * person account, rows match either the inherited related filter or a direct link to the account's
 * person contact or to the account itself. For any other account, both the binds and the clause
 * come straight from the base class. getBinds relies on buildWhereClause having run first for a
 * person account, because only buildAdditionalClause sets ourBinds and ourWhere.
 */
package com.salesforce.crm.activities.list;

import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.ListViewDefinition;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;

import java.util.List;

public class AccountActivitiesRelatedListViewDefinition extends RelatedListViewDefinition {
    /**
     * Activity object type (such as Task or Event) whose WhoId and WhatId fields are checked for
     * the extra match.
     */
    private SCObject listType;

    /**
     * Values for the placeholders in ourWhere, in the same order they appear there.
     */
    private List<String> ourBinds;

    private String ourWhere;

    public AccountActivitiesRelatedListViewDefinition(DatabaseManager mgr, SCObject listType,
                                                      ListViewDefinition baseListView, String pkId, int relatedListId) {
        super(mgr, baseListView, pkId, relatedListId);
        this.listType = listType;
    }

    private boolean isPersonAccount() {
        return getParentRow().isPersonAccount();
    }

    private String getPersonContactId() {
        return getParentRow().getComplimentPersonRecordId();
    }

    @Override
    public List<String> getBinds() {
        return isPersonAccount() ?  getPersonAccountBinds() : super.getBinds();
    }

    @Override
    protected String buildWhereClause(String primaryTableAlias, String baseFilter, String relatedFilter) {
        return isPersonAccount()
                ? buildPersonAccountWhereClause(primaryTableAlias, baseFilter, relatedFilter)
                : super.buildWhereClause(primaryTableAlias, baseFilter, relatedFilter);
    }

    /**
     * The base binds go first because the base and related filters come before ourWhere in the
     * finished clause, so the placeholder order lines up.
     */
    private List<String> getPersonAccountBinds() {
        List<String> sup = super.getBinds();
        List<String> res = Lists.newArrayListWithCapacity(sup == null ? 0 : sup.size() + ourBinds.size());
        if (sup != null) res.addAll(sup);
        res.addAll(ourBinds);
        return res;
    }

    private String buildPersonAccountWhereClause(String primaryTableAlias, String baseFilter, String relatedFitler) {
        // parentId, the inherited parent record id, is the person account id and is matched
        // against WhatId.
        buildAdditionalClause(primaryTableAlias, parentId, getPersonContactId());

        StringBuilder w = new StringBuilder();
        if (baseFilter != null && baseFilter.length() > 0) {
            w.append("(").append(baseFilter).append(") AND ");
        }
        // With both fields present and alias t, the result is "(base) AND (related OR t.<who>=? OR
        // t.<what>=? )".
        w.append("(").append(relatedFitler);
        // If the activity type has neither WhoId nor WhatId, ourWhere is empty and the related
        // filter stands alone inside the parentheses.
        if (ourWhere.length() > 0) {
            w.append(" OR ").append(ourWhere);
        }
        w.append(")");
        return w.toString();
    }

    private void buildAdditionalClause(String primaryTableAlias, String personAccountId, String personContactId) {
        // A missing field yields null, which leaves out that half of the OR and its bind.
        SCField who = listType.getFields().get("WhoId");
        SCField what = listType.getFields().get("WhatId");
        List<String> binds = Lists.newArrayList();

        StringBuilder w = new StringBuilder();
        if (who != null) {
            w.append(primaryTableAlias).append(".").append(who.getName()).append("=? ");
            // WhoId is matched against the person contact id, and WhatId against the account id.
            binds.add(personContactId);
        }
        if (what != null) {
            if (w.length() > 0) w.append("OR ");
            w.append(primaryTableAlias).append(".").append(what.getName()).append("=? ");
            binds.add(personAccountId);
        }


        ourWhere = w.toString();
        ourBinds = binds;
    }
}
