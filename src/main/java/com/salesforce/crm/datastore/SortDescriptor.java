package com.salesforce.crm.datastore;

public interface SortDescriptor {

    /** Returns the name of the initial sort column */
    public String addSortOrderToQuery(QueryBuilder query);

    /** Does an index with the initial sort column exist to assist in alpha navigation */
    public boolean isAlphaIndexed();
}
