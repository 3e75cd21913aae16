package com.salesforce.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Copier {

    /**
     * Copies all data from the src file to the dest file
     *
     * @param src The file from which to copy
     * @param dest The file to which to copy
     */
    public static void copyFile(File src, File dest) throws IOException {
        byte[] buff = new byte[4096];
        int rc;
        // The output is opened only after the input opens, and each is closed in its own finally.
        // A failed copy leaves neither stream open.
        InputStream is = new FileInputStream(src);
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(dest), 2048);
            try {
                do {
                    rc = is.read(buff);
                    // Only positive counts are written. The loop ends when read reports end of
                    // stream with -1.
                    if (rc > 0) {
                        os.write(buff, 0, rc);
                    }
                } while (rc > -1);
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }
}
