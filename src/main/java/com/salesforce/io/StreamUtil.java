package com.salesforce.io;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

    /**
     * Copies data from src into dest until dest is full, or until src.read() returns <= 0
     */
    public static int readFill(InputStream src, byte[] dest) throws IOException {
        int pos = 0;
        int left = dest.length;
        int rc;
        do {
            rc = src.read(dest, pos, left);
            // Stops at end of stream or at a zero-length read. An empty dest returns 0 after one
            // read call.
            if (rc <= 0) {
                break;
            }
            pos += rc;
            left -= rc;
        } while (left > 0);
        return pos;
    }
}
