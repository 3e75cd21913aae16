package com.salesforce.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Allows you to read from a data source and have each read line get copied to
 * a secondary file
 */
public class LineReaderCopier extends LineReader {

    private Writer output;

    /**
     * Builds a {@link LineReaderCopier}, copying from 'in' to 'destFile'
     *
     * @param in The input data source
     * @param destFile The copy location
     * @param appendToFile True if appending to the destFile, false for overwriting
     */
    public LineReaderCopier(Reader in, File destFile, boolean appendToFile) {
        super(in);
        try {
            // Opening the copy file can fail, and that is rethrown unchecked because the
            // constructor declares no exceptions.
            output = new BufferedWriter(new FileWriter(destFile, appendToFile), 1024);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String readLine() throws IOException {
        // Each line is copied with "\n" whatever its original terminator was. It is flushed at
        // once, so the copy is current even if close is never called.
        String l = super.readLine();
        if (l != null) {
            output.write(l);
            output.write("\n");
            output.flush();
        }
        return l;
    }

    @Override
    public void close() throws IOException {
        try {
            // The copy file is closed even if closing the source throws.
            super.close();
        } finally {
            output.close();
        }
    }

    // We currently don't support this
    @Override
    public boolean markSupported() {
        return false;
    }
}
