package com.salesforce.crm.udas;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Table extends MessagePart {
	private final Type type;
	private final String name;
	private final List<Record> records;
	
	Table(Type type, String name) {
		this.type = type;
	    this.name = name;
	    records = new ArrayList<Record>();
	}
	
	public String getName() {
		return name;
	}
	
	public Type getType() {
		return type;
	}
	
	/**
	 * Find the first record that matches the specified ID and the specified operation, if any. 
	 * 
	 * @param id The ID of the record to look for
	 * @param operation If non-null then also filter by the specified operation 
	 * @return The first record matching the criteria, or null if there is none  
	 */
	public Record findRecord(String id, Record.Operation operation) {
		for (Record record : records) {
			// id must not be null. A null operation matches any operation, and only the first
			// match in insertion order is returned.
			if (id.equals(record.getId())) {
				if (operation == null || operation.equals(record.getOperation())) {
					return record;
				}
			}
		}
		return null;
	}
	
	void addRecord(Record r) {
		records.add(r);
	}
	
	public List<Record> getRecords() {
		// This returns the live list, so changes made by callers alter what write() emits.
		return records;
	}

	@Override
	public void write(Writer writer) throws IOException {
		// The output is "<DBUpdate>", then "DBName=" plus the name, each record, and
		// "</DBUpdate>", each on its own line.
		writer.append("<").append(type.toString()).append(">\n");
		writer.append("DBName=").append(name).append('\n');
		for (Record rec : records) {
			rec.write(writer);
		}
		writer.append("</").append(type.toString()).append(">\n");
	}
	
	public static enum Type {
		DBUpdate, DBDelete, DataSet
	}
}
