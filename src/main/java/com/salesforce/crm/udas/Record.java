package com.salesforce.crm.udas;

import com.google.common.collect.Maps;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.TypedDataProvider;
import com.salesforce.crm.datastore.UdasTypeMapper;
import com.salesforce.crm.datastore.ValueProvider;
import com.salesforce.crm.util.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Fields are kept in a LinkedHashMap, so write emits them in insertion order. The id also lives in
 * the map as field "1" unless the Map constructor was used.
 */
public class Record extends MessagePart implements Serializable, ValueProvider<String>, TypedDataProvider {
    
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_REDIRECT = 16;
    public static final int RESULT_CODE_ERR_MIGRATION = 250;
    public static final int RESULT_CODE_ERR_NOT_MOBILIZED = 253;
    public static final int RESULT_CODE_ERR_NOT_CONFIGURED = 255;
    
    private final String id;
    private final Operation operation;
    private final Map<String, String> fields;
    
    public enum Operation { 
        Add, 
        Update, 
        Delete 
    };
    
    /** Creates a Record with a given id and operation. At least the id field will be set. */
    public Record(String id, Operation operation) {
        this.id = id;
        this.operation = operation;
        this.fields = new LinkedHashMap<String, String>();
        // Mirrors the id as field "1" so get and hasKey see it. write skips this entry because it
        // writes the id itself.
        this.put(RecordField.IDENTIFIER, id);
    }
    
    /** Creates a new Record with field initialized to the given name/value pairs */
    public Record(String id, Operation operation, String...namesAndValues) {
        this(id, operation);
        assert namesAndValues == null || namesAndValues.length % 2 == 0 : "Must supply an even " +
                "number of namesAndValues!";
        if (namesAndValues != null) {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                this.put(namesAndValues[i], namesAndValues[i+1]);
            }
        }
    }
    
    /** Creates a copy of the given record. */
    public Record(Record src) {
        // This resolves to the Map constructor, so the copy owns a separate field map. Changes to
        // either record do not reach the other.
        this(src.getId(), src.getOperation(), src.cloneFields());
    }
    
    /**
     * Uses the given map directly, without copying and without adding field "1". Later changes
     * through either reference affect both.
     */
    public Record(String id, Operation op, Map<String, String> fields) {
        this.id = id;
        this.operation = op;
        this.fields = fields;
    }

    /** Returns the Db Id of the record */
    public String getId() {
        return this.id;
    }

    /** Returns the Operation this record intends to perform  */
    public Operation getOperation() {
        return this.operation;
    }
    
    /** Assigns the given field name/value to this Record. */
    public void put(String name, String value) {
        this.fields.put(name, value);
    }
    
    /** Returns the String value of the given field name, <code>null</code> if not present */
    @Override
    public String get(String name) {
        return this.fields.get(name);
    }
    
    /**
     * Returns a map with the field names and values of this record. You can manipulate the map, but
     * it won't affect this Record. 
     */
    public Map<String, String> cloneFields() {
        return Maps.newLinkedHashMap(fields);
    }
    
    /** Returns all field names to this Record. */
    public Set<String> keys() {
        // This is the live key set of the backing map, so removing from it removes fields from
        // this record.
        return fields.keySet();
    }
    
    /** Returns the server status of this record */
    public StatusCode getStatusCode() {
        // Returns null when the field is absent or the code is unknown. A non-numeric value throws
        // NumberFormatException.
        return StatusCode.fromUdasValue(get(RecordField.STATUS_CODE));
    }
    
    /**
     * Returns the server result code, see {@link RecordField#RESULT_CODE}. Only valid for Record
     * coming from the server.
     */
    public int getResultCode() {
        // A missing or non-numeric result code throws NumberFormatException, and so does
        // isResultCodeSuccess.
        return Integer.valueOf(this.get(RecordField.RESULT_CODE));
    }
    
    /**
     * Convenience function to return <code>true</code> if the result code is {@link
     * #RESULT_CODE_SUCCESS}
     */
    public boolean isResultCodeSuccess() {
        return this.getResultCode() == Record.RESULT_CODE_SUCCESS; 
    }
    
    /**
     * Returns the server error messages, see {@link RecordField#ERROR_MESSAGE}. Will return
     * <code>null</code> if there wasn't an error.
     */
    public String getErrorMessage() {
        return this.get(RecordField.ERROR_MESSAGE);
    }

    /**
     * Returns the permanent record id of an added record, see {@link RecordField#NEW_RECORD_ID}.
     * Will return <code>null</code> if the record wasn't an add operation.
     */
    public String getPermanentRecordId() {
        return this.get(RecordField.NEW_RECORD_ID);
    }

    /**
     * Returns the Soap Fault error code, see {@link RecordField#SOAP_ERROR_CODE}. Returns
     * <code>null</code> when field is not present.
     */
    public String getSoapFault() {
        return this.get(RecordField.SOAP_ERROR_CODE);
    }

    /**
     * Returns the Soap Error Message, see {@link RecordField#SOAP_ERROR_MSG}. Returns
     * <code>null</code> when field is not present.
     */
    public String getSoapErrorMessage() {
        return this.get(RecordField.SOAP_ERROR_MSG);
    }

    /** Returns the processing timestamp. Will return <code>null</code> if not present. */
    public Long getProcessingTimestamp() {
        String ts = this.get(RecordField.COMPLETION_TIME);
        return ts == null ? null : (Long)UdasTypeMapper.fromString(SCField.FieldType.Datetime, ts);
    }
    
    /**
     * Java serialization writes a SerializableRecord instead, and its readResolve rebuilds a
     * Record.
     */
    Object writeReplace() throws ObjectStreamException {
        return new SerializableRecord(this);
    }
    
    @Override
    public void write(Writer writer) throws IOException {
        writer.append(MessageToken.BEGIN_RECORD).append('\n');
        writer.append(MessageToken.OPERATION).append(operation.toString()).append('\n');
        writer.append(MessageToken.IDENTIFIER).append(this.id).append('\n');
        
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Field "1" was already written from id above. Null values are written as empty, e.g.
            // "Name=".
            if (!e.getKey().equals(RecordField.IDENTIFIER)) {
                // print in the order the fields are presented.
                writer.append(e.getKey()).append("=")
                    .append(e.getValue()==null ? "" : e.getValue()).append("\n");
            }
        }
        
        writer.append(MessageToken.END_RECORD).append('\n');
    }

    @Override
    public boolean hasKey(String name) {
        return fields.containsKey(name);
    }

    @Override
    public String stringValue(String key) {
        String v = this.get(key);
        // Each field occupies one line in write, so line breaks travel as U+2424 and are turned
        // back into '\n' here.
        return v == null ? null : v.replace('\u2424', '\n');
    }

    @Override
    public byte[] blobValue(String key) {
        String v = this.get(key);
        return v == null ? null : Base64.decode(v.toCharArray());
    }

    @Override
    public Boolean boolValue(String key) {
        String v = this.get(key);
        // Only "true" in any case, or "1", counts as true. A missing field or any other value
        // gives false, never null.
        return v != null && (v.equalsIgnoreCase(Boolean.TRUE.toString()) || v.equals("1"));
    }

    public Short shortValue(String key) {
        String v = this.get(key);
        return v == null ? null : Short.parseShort(v);
    }

    @Override
    public Integer intValue(String key) {
        String v = this.get(key);
        // "true" and "false" in any case map to 1 and 0. Any other value must parse as an int or
        // NumberFormatException is thrown.
        return v == null ? null : v.equalsIgnoreCase(Boolean.TRUE.toString()) ? 1 :
                    v.equalsIgnoreCase(Boolean.FALSE.toString()) ? 0 : Integer.parseInt(v);
    }

    public Long longValue(String key) {
        String v = this.get(key);
        return v == null ? null : Long.parseLong(v);
    }

    public Float floatValue(String key) {
        String v = this.get(key);
        return v == null ? null : Float.parseFloat(v);
    }

    @Override
    public Double doubleValue(String key) {
        String v = this.get(key);
        return v == null ? null : Double.parseDouble(v);
    }

    @Override
    public Calendar dateValue(String key) {
        return this.getCalendarValue(key, SCField.FieldType.Date);
    }

    @Override
    public Calendar dateTimeValue(String key) {
        return this.getCalendarValue(key, SCField.FieldType.Datetime);
    }
    
    private Calendar getCalendarValue(String key, SCField.FieldType ft) {
        String v = this.get(key);
        
        // A missing key passes null to the mapper. The Calendar is null only when the mapper
        // returns null.
        Long millis = (Long)UdasTypeMapper.fromString(ft, v);
        Calendar c = null;
        if (millis != null) {
            // GMT makes the calendar fields read as UTC rather than device local time.
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(millis);
        }
        
        return c;
    }
    
    /**
     * Serialized form of a Record, written and read manually for better space efficiency.
     */
    public static class SerializableRecord implements Serializable {
        
        private String id;
        private Operation op;
        private Map<String, String> fields;
        
        SerializableRecord(Record r) {
            id = r.id;
            op = r.operation;
            fields = r.fields;
        }
        
        private void writeObject(ObjectOutputStream out) throws IOException {
            // manually writes object for better space efficiency
            out.writeByte(1); // Version 1
            out.writeUTF(id);
            out.writeUTF(op.toString());
                        
            out.writeInt(fields.size());
            for (Map.Entry<String, String> e : fields.entrySet()) {
                out.writeUTF(e.getKey());
                // writeUTF throws NullPointerException for a null value, unlike write, which emits
                // an empty string. It throws UTFDataFormatException above 65535 encoded bytes.
                out.writeUTF(e.getValue());
            }
        }
        
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // manually reads object for better space efficiency
            byte version = in.readByte();
            if (version == 1) {
                id = in.readUTF();
                // The stored name must match an Operation constant exactly, or
                // IllegalArgumentException is thrown.
                op = Operation.valueOf(in.readUTF());
                fields = new LinkedHashMap<String, String>();
                 
                int numFields = in.readInt();
                while (numFields-- > 0) {
                    String key = in.readUTF();
                    String val = in.readUTF();
                    fields.put(key, val);
                }
            } else {
                throw new IOException("Unexpected version # in ObjectSteram");
            }
        }
        
        private Object readResolve() throws ObjectStreamException {
            // The Record takes the freshly read map as is. Field "1" is present only if it was in
            // the serialized map.
            return new Record(id, op, fields);
        }
    }
}
