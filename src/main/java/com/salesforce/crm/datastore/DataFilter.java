package com.salesforce.crm.datastore;

import java.util.List;

/**
 * getBinds must list values in the same order as the placeholders in the where clause.
 */
public interface DataFilter {

	/**
	 * @return the SQL required to restrict to the filter.
	 */
	public String getWhereClause(String alias);

	/**
	 * @return the list of java.lang.String() to bind to the filter. The bind variables
	 *         are simple strings.
	 */
	public List<String> getBinds();
}
