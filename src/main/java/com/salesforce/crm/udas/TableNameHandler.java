package com.salesforce.crm.udas;

/**
 * Declare interest/responsibility for a particular table name, optionally a specific record name inside it
 */
public abstract class TableNameHandler extends BaseTableHandler {
	private final String tableName; //The name of the table we care about, like "SDMetadata"
	private final String recordId; //if non-null, only handle records whose ID matches this string  
	
	protected TableNameHandler(String tableName) {
		this(tableName, null);
	}
	
	protected TableNameHandler(String tableName, String recordId) {
		this.tableName = tableName;
		this.recordId = recordId;
	}

	protected String getTableName() {
		return tableName;
	}
	
	@Override
	protected boolean canHandleTable(Table t) {
		return tableName.equals(t.getName());
	}
	
	@Override
	protected boolean processTable(MessageDispatcher md, Table t) throws Exception {
		boolean processedAll = true;
    	for (Record rec : t.getRecords()) {
    		if (recordId == null || recordId.equals(rec.getId())) {
    			// &= does not short-circuit, so every matching record is processed even after one
    			// returns false. Skipped records do not affect the result, and a table with no
    			// matching record returns true.
    			processedAll &= processRecord(md, t, rec);	
    		}
    	}
    	return processedAll;
	}
}
