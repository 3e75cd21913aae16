/*
 * A string-keyed map of changed field values that writes its own versioned serial form: a version
 * byte of 1, the entry count, then each key in modified UTF-8 followed by its value object.
 */
package com.salesforce.crm.datastore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EditFieldSet extends HashMap<String, Object> implements Serializable {

    public EditFieldSet() { }
    public EditFieldSet(Map<String, ? extends Object> initialData) {
        super(initialData);
    }


    /**
     * Keys must be non-null and encode to at most 65535 bytes for writeUTF, and every value must
     * be serializable.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // First write serialVersion
        out.writeByte(1);

        // Now Write # of key/val pairs
        out.writeInt(size());
        
        // Now write Key/Val pairs
        for (Entry<String, Object> e : entrySet()) {
            out.writeUTF(e.getKey());
            out.writeObject(e.getValue());
        }
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte version = in.readByte(); 
        if (version != 1) {
            throw new IOException("Unexpected version # in ObjectSteram");
        }
        // HashMap's own readObject has already restored its entries by now, so clearing leaves
        // exactly the pairs read below.
        clear();
        
        int numFields = in.readInt();
        while (numFields-- > 0) {
            String key = in.readUTF();
            Object val = in.readObject();
            put(key, val);
        }
    }
}
