/*
 * Reads a line-oriented UDAS reply and turns it into Table objects handed to a caller-supplied
 * Events callback. parse checks the [Content] header, then sends each <DBUpdate> or <DBDelete>
 * block to a handler that consumes lines up to its closing tag. handleRecord and getFieldValue
 * read the nested records and the fixed tag lines. All handlers share one LineReader, so each must
 * leave it just past its own closing tag. The callback sees preMessage, then one parsedTable per
 * block, then postMessage.
 */
package com.salesforce.crm.udas;

import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.TextUtil;
import com.salesforce.io.LineReader;
import com.salesforce.io.LineReaderCopier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parser for UDAS messages.
 */
public class UdasMessageParser
{
	protected final static Logger logger = AXMLog.getLogger(UdasMessageParser.class);
	
	private final Events callback;
	
	public UdasMessageParser(Events callback)
	{
		// Failing here means a parser can never exist without a callback, so parse can call it
		// without null checks.
		if (callback == null) throw new NullPointerException("callback must not be null");
		this.callback = callback;
	}
	
	
	/**
	 * Parse messages from the given input stream.
	 * @param data Inputstream to read messages from.
	 * @param diagsFile If non-null then store messages to this file while
	 *   parsing.
	 * @param append Whether to append to the diagnostics file.
	 * @return False if the callback rejected any parsed table.
	 */
	public boolean parse(InputStream data, File diagsFile, boolean append) throws Exception
	{
		// The stream is decoded as UTF-8 whatever the platform default charset is.
		InputStreamReader isr = new InputStreamReader(data, "UTF-8");
		
		LineReader reader;
		if (diagsFile != null) {
			// With a diagnostics file, the lines read are mirrored into it, either appended or
			// overwriting according to the flag, so the file holds what the parser consumed.
			reader = new LineReaderCopier(isr, diagsFile, append);
		} else {
			reader = new LineReader(isr);
		}
		
		String line = reader.readLine();
		// The header is checked before preMessage, so a missing or wrong header throws without the
		// callback seeing any event at all.
		if (line == null || !line.equals("[Content]")) {
			throw new ParseException("unexpected line (line " +
					reader.getLineCount() + ": " + line + ")");
		}
		
		boolean ok = true;
		callback.preMessage();
		try
		{
			while ((line = reader.readLine()) != null)
			{
				long start = System.currentTimeMillis();
				
				Table t;
				if (line.equals("<DBUpdate>")) {
					t = handleDBUpdate(reader);
				} else if (line.equals("<DBDelete>")) {
					t = handleDbDelete(reader);
				} else {
					throw new ParseException("unexpected line (line " +
							reader.getLineCount() + ": " + line + ")");
				}
				
				// A rejected table only flips the result to false; parsing continues and later
				// tables are still delivered.
				if (!callback.parsedTable(t))
					ok = false;
				
				if (logger.isLoggable(Level.FINE)) {
					long elapsed = System.currentTimeMillis() - start;
					logger.fine("processed table " + t.getName() + " with " +
							t.getRecords().size() + " records in " + elapsed + " ms");
				}
			}
		}
		finally
		{
			// Running in finally pairs every preMessage with a postMessage, even when a
			// ParseException or a callback exception ends the loop early.
			callback.postMessage();
		}
		
		return ok;
	}
	
	private Table handleDbDelete(LineReader reader) throws IOException,
		ParseException
	{
		String name = getFieldValue(reader, "DBName=");
		Table t = new Table(Table.Type.DBDelete, name);
		
		String line;
		// A delete block carries only its DBName; any lines before </DBDelete> are read and
		// discarded, so the table has no records.
		while (true)
		{
			line = reader.readLine();
			if (line == null) {
				throw new ParseException("did not find closing tag: </DBDelete>");
			}
			if (line.equals("</DBDelete>")) {
				return t;
			}
		}
	}
	
	private Table handleDBUpdate(LineReader reader) throws IOException,
			ParseException
	{
		String name = getFieldValue(reader, "DBName=");
		Table dbupdate = new Table(Table.Type.DBUpdate, name);
		
		String line;
		while (true)
		{
			line = reader.readLine();
			if (line == null) {
				throw new ParseException("did not find closing tag: </DBUpdate>");
			}
			
			if (line.equals("</DBUpdate>")) {
				break;
			} else if (line.equals("<Record>")) {
				handleRecord(dbupdate, reader);
			} else {
				throw new ParseException("unexpected line (line " +
						reader.getLineCount() + ": " + line + ")");
			}
		}
		
		return dbupdate;
	}
	
	private Record handleRecord(Table db, LineReader reader)
			throws IOException, ParseException
	{
		// The Op text must match a Record.Operation constant name exactly, otherwise valueOf
		// throws IllegalArgumentException rather than ParseException.
		Record.Operation op = Record.Operation.valueOf(getFieldValue(reader, "Op="));
		
		String id = getFieldValue(reader, "1=");
		
		Record record = new Record(id, op);
		// The record is added to the table before its fields are read, so the fields put below end
		// up in the table.
		db.addRecord(record);
		
		String line;
		while (true)
		{
			line = reader.readLine();
			if (line == null) {
				throw new ParseException("did not find closing tag: </Record>");
			}
			if (line.equals("</Record>")) {
				break;
			}
			
			// "Name=Acme" is stored as Name to Acme, and a bare "Phone" as Phone to an empty
			// value; a line splitting into any other number of pieces is rejected.
			String[] field = TextUtil.split(line, '=');
			if (field.length == 2) {
				record.put(field[0], field[1]);
			} else if (field.length == 1) {
				record.put(field[0], "");
			} else {
				throw new ParseException("unrecognized field (line " +
						reader.getLineCount() + ": " + line + ")");
			}
		}
		
		return record;
	}
	
	private String getFieldValue(LineReader reader, String expectedTag)
		throws IOException, ParseException
	{
		String line = reader.readLine();
		if (line == null || !line.startsWith(expectedTag)) {
			throw new ParseException("unexpected field (line " +
					reader.getLineCount() + ": " + line + ")");
		}
		// Returns the text after the prefix, so "DBName=Account" read with "DBName=" gives
		// "Account".
		return line.substring(expectedTag.length());
	}
	
	/**
	 * Receives parse events in the order preMessage, parsedTable once per block, then postMessage;
	 * returning false from parsedTable makes parse return false.
	 */
	public interface Events
	{
		boolean parsedTable(Table table) throws Exception;
		void preMessage() throws Exception;
		void postMessage() throws Exception;
	}
	
	
}
