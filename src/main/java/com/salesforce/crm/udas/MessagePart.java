package com.salesforce.crm.udas;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * A part of a udas message that writes itself in the message's text form.
 */
public abstract class MessagePart {

    public abstract void write(Writer writer) throws IOException;

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        try {
            write(sw);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sw.toString();
    }
}
