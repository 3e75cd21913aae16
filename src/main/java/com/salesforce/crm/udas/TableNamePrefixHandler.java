package com.salesforce.crm.udas;

/**
 * Base class for components to declare interest/responsibility for tables whose name has a specific prefix. 
 */
public abstract class TableNamePrefixHandler extends BaseTableHandler {
	private final String prefix; //The prefix of the tables we care about, like "SDMetadata"
	
	protected TableNamePrefixHandler(String prefix) {
		this.prefix = prefix;
	}
	
	@Override
	protected boolean canHandleTable(Table t) {
		return matchesTable(t);
	}
	
	protected boolean matchesTable(Table t) {
		String tableName = t.getName();
		// The match is case-sensitive, and an empty prefix matches every table name.
		return tableName.startsWith(prefix);
	}
}
