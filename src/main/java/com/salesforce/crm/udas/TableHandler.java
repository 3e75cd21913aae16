package com.salesforce.crm.udas;

/**
 * Interface for components to declare that they want to be passed a particular table.  
 */
public interface TableHandler {
	/**
	 * Process a non-null Table instance. Check the table name, check the table row count, process the table, whatever.  
	 * @param md The MessageDispatcher used to send messages to components that are not in the loop. 
	 * @param t The Table to act upon. Won't be null.
	 * @return Whether the table was handled. 
	 * @throws Exception
	 */
	boolean handleTable(MessageDispatcher md, Table t) throws Exception;
}
