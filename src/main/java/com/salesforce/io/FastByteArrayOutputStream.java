/*
 * Collects written bytes in a growable array without any locking, keeping the count of valid bytes
 * in size apart from the array's capacity. Every write first calls ensureCapacity, which grows the
 * array to at least double its length, so many small writes copy existing data only a few times.
 * Callers can take a trimmed copy, the live backing array, or send the valid bytes to another
 * stream. skipAhead and setPosition move the end marker without writing, so the bytes they expose
 * are whatever the array already holds.
 */
package com.salesforce.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Similar to JavaSE's ByteArrayOutputStream, except that none of the methods are synchronized
 */
public class FastByteArrayOutputStream extends OutputStream {
    protected byte[] buff = null;
    protected int size = 0;

    public FastByteArrayOutputStream(int initCapacity) {
        size = 0;
        buff = new byte[initCapacity];
    }

    public FastByteArrayOutputStream() {
        this(1024);
    }

    private void ensureCapacity(int newCapacity) {
        if (newCapacity > buff.length) {
            byte[] old = buff;
            // Growth at least doubles: with capacity 1024 and 1500 bytes needed, the new length is
            // max(1500, 2048) = 2048.
            buff = new byte[Math.max(newCapacity, buff.length * 2)];
            System.arraycopy(old, 0, buff, 0, old.length);
        }
    }

    @Override
    public final void close() {
        // Do nothing
    }

    public final int getSize() {
        return size;
    }

    public final int getCapacity() {
        return buff.length;
    }

    public final void reserve(int newCapacity) {
        ensureCapacity(newCapacity);
    }

    /**
     * Returns the live array, not a copy; only the first getSize() bytes are valid, and a later
     * growing write swaps in a new array, leaving this reference stale.
     */
    public final byte[] getBuffer() {
        return buff;
    }

    public final byte[] getByteArray() {
        byte[] c = new byte[size];
        System.arraycopy(buff, 0, c, 0, size);
        return c;
    }

    @Override
    public final void write(byte[] b) {
        ensureCapacity(size + b.length);
        System.arraycopy(b, 0, buff, size, b.length);
        size += b.length;
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        ensureCapacity(size + len);
        System.arraycopy(b, off, buff, size, len);
        size += len;
    }

    @Override
    public final void write(int b) {
        ensureCapacity(size + 1);
        buff[size++] = (byte) b;
    }

    public final void skipAhead(int byteCt) {
        final int nsz = size + byteCt;
        ensureCapacity(nsz);
        size = nsz;
    }

    public final void reset() {
        // Capacity is kept, so the stream can be refilled without reallocating.
        size = 0;
    }

    public final void setPosition(int newPos) {
        // Only positions from 0 up to capacity minus one are accepted; moving forward exposes old
        // or zero bytes as content.
        if (newPos < 0 || newPos >= buff.length) {
            throw new IllegalArgumentException("newPos must be within existing stream capacity");
        }
        size = newPos;
    }

    /**
     * Writes the stream's content to dest.
     */
    public final void copyTo(OutputStream dest) throws IOException {
        // Writes only the valid prefix of the array.
        dest.write(buff, 0, size);
    }
}
