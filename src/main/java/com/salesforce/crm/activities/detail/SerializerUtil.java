/*
 * Turns objects into Java serialization byte arrays and back. The Cursor overloads read a blob
 * column and hand the bytes to the byte-array overloads. deserializeRecord is deserialize with a
 * cast to Record.
 */
package com.salesforce.crm.activities.detail;

import android.database.Cursor;

import com.salesforce.crm.udas.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

/**
 * Serialization utilities.
 *
 */
public class SerializerUtil {

    public static Record deserializeRecord(Cursor cursor, String blobColumnName) throws OptionalDataException, ClassNotFoundException, IOException {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the
        // cursor.
        byte[] buf = cursor.getBlob(cursor.getColumnIndexOrThrow(blobColumnName));
        return deserializeRecord(buf);
    }

    public static Record deserializeRecord(byte[] buf) throws OptionalDataException, ClassNotFoundException, IOException {
        // A stored object that is not a Record throws ClassCastException here.
        return (Record) deserialize(buf);
    }

    public static Object deserialize(Cursor cursor, String blobColumnName) throws OptionalDataException, ClassNotFoundException, IOException {
        byte[] buf = cursor.getBlob(cursor.getColumnIndexOrThrow(blobColumnName));
        return deserialize(buf);
    }

    public static Object deserialize(byte[] buf) throws OptionalDataException, ClassNotFoundException, IOException {
        Object result;
        // A null buffer gives null instead of an exception.
        if (buf == null) {
            result = null;
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            ObjectInputStream ois = new ObjectInputStream(bais);
            try {
                result = ois.readObject();
            } finally {
                // Closing in finally releases the stream even when readObject throws.
                ois.close();
            }
        }
        return result;
    }

    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The constructor writes the stream header that ObjectInputStream in deserialize reads
        // back.
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        // Closing flushes buffered data into baos, so toByteArray must come after it or the array
        // may be incomplete.
        oos.close();
        return baos.toByteArray();
    }
}
