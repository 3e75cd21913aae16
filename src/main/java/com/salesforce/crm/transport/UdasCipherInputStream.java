package com.salesforce.crm.transport;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * Reads a cipher stream block by block, holding back the last block. When the end of the source is reached, trailing
 * 0xFF bytes of the last block are cut off. Note: UdasCipherInputStream does not buffer the stream, so consider
 * Buffered-ing the source stream prior to use here.
 */
public class UdasCipherInputStream extends InputStream {
    private final int BLOCK_SIZE = 16;
    private final CipherInputStream src;
    private byte[] curr;
    private byte[] next;
    private byte[] block1 = new byte[BLOCK_SIZE];
    private byte[] block2 = new byte[BLOCK_SIZE];
    private int pos = BLOCK_SIZE;
    private int end = -1;

    public UdasCipherInputStream(CipherInputStream input) {
        super();
        src = input;
    }

    public void close() throws IOException {
        src.close();
    }

    /**
     * Loads next buffer
     * 
     * @return true when loaded, false when there is no more data
     */
    private boolean nextblock() throws IOException {
        if (end != -1) {
            return false;
        }

        if (next == null) {
            next = block1;

            if (readblock(next) == -1) {
                return false;
            }
        }

        curr = next;
        next = (curr == block1) ? block2 : block1;

        if (readblock(next) == -1) {
            end = curr.length - 1;
            while (curr[end] == -1 && end > 0) { // skip trailing 0xFF bytes
                end--;
            }
        }

        pos = 0;

        return true;
    }

    @Override
    public int read() throws IOException {
        if (pos == BLOCK_SIZE) {
            if (!nextblock()) {
                return -1;
            }
        }

        if (end != -1 && pos > end) {
            return -1;
        }

        return curr[pos++] & 0xff;
    }

    @Override
    @SuppressWarnings("resource")
    public int read(byte[] buff, int offset, int len) throws IOException {

        // current block used up and no more to read, stop
        if (pos == BLOCK_SIZE && !nextblock()) {
            return -1;
        }

        if (end != -1) {
            return super.read(buff, offset, len);
        }

        int remaining, n;
        n = Math.min(len, BLOCK_SIZE - pos);
        System.arraycopy(curr, pos, buff, offset, n);
        offset += n;
        remaining = len - n;
        pos += n;

        if (remaining != 0) {
            // copy whole blocks while not at the last block
            while (nextblock() && end == -1 && remaining >= BLOCK_SIZE) {
                System.arraycopy(curr, 0, buff, offset, BLOCK_SIZE);
                remaining -= BLOCK_SIZE;
                offset += BLOCK_SIZE;
                pos += BLOCK_SIZE;
                n += BLOCK_SIZE;
            }
        }

        return n;
    }

    /**
     * Read one full block from the src stream.
     * 
     * @param block to read into.
     * @return number of bytes read or -1 when the stream ended before the block.
     * @throws IOException if the stream ends inside a block
     */
    private int readblock(byte[] block) throws IOException {
        assert block.length == BLOCK_SIZE;

        int len = block.length, off = 0, rc = 0;

        do {
            rc = src.read(block, off, len);

            if (rc == -1) {
                if (off != 0) {
                    throw new IOException("Invalid cipher stream, block truncated");
                }
                return -1;
            }

            off += rc;
            len -= rc;
        }
        while (len > 0);

        return off;
    }
}
