package com.salesforce.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A buffered reader that counts the lines it has read, for error messages.
 */
public class LineReader extends BufferedReader {

    private int lineCount;

    public LineReader(Reader in) {
        super(in);
    }

    @Override
    public String readLine() throws IOException {
        String line = super.readLine();
        if (line != null) {
            lineCount++;
        }
        return line;
    }

    /**
     * @return the number of lines read so far.
     */
    public int getLineCount() {
        return lineCount;
    }
}
