package com.salesforce.crm.datastore;

public interface ListViewLoaderInfo {

    /**
     * @return is the loader a search loader?
     */
    public boolean isSearchResult();
    public boolean isAlphaIndexed();

    /**
     * @return a view describing the data to be displayed
     */
    public ListViewDefinition getListViewDefintion();
}
