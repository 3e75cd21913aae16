package com.salesforce.crm.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 with the standard alphabet and '=' padding.
 */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static final int LINE_LENGTH = 76;

    private static final int[] VALUES = new int[128];
    static {
        java.util.Arrays.fill(VALUES, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    /**
     * Encodes the first len bytes of in into out.
     * @return the number of characters written.
     */
    public static int encode(byte[] in, int len, char[] out) {
        int o = 0;
        for (int i = 0; i < len; i += 3) {
            int n = Math.min(3, len - i);
            int b = (in[i] & 0xFF) << 16;
            if (n > 1) b |= (in[i + 1] & 0xFF) << 8;
            if (n > 2) b |= in[i + 2] & 0xFF;
            out[o++] = ALPHABET[(b >> 18) & 0x3F];
            out[o++] = ALPHABET[(b >> 12) & 0x3F];
            out[o++] = n > 1 ? ALPHABET[(b >> 6) & 0x3F] : '=';
            out[o++] = n > 2 ? ALPHABET[b & 0x3F] : '=';
        }
        return o;
    }

    /**
     * @param wrap if true, break the output into lines of 76 characters.
     */
    public static String encode(byte[] in, boolean wrap) {
        char[] out = new char[(in.length + 2) / 3 * 4];
        int len = encode(in, in.length, out);
        if (!wrap) {
            return new String(out, 0, len);
        }
        StringBuilder sb = new StringBuilder(len + len / LINE_LENGTH);
        for (int i = 0; i < len; i += LINE_LENGTH) {
            if (i > 0) sb.append('\n');
            sb.append(out, i, Math.min(LINE_LENGTH, len - i));
        }
        return sb.toString();
    }

    /**
     * Decodes Base64 text. Characters outside the alphabet (line breaks, spaces) are skipped and
     * decoding stops at the first '='; an empty input gives an empty array.
     */
    public static byte[] decode(char[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (char c : in) {
            if (c == '=') {
                break;
            }
            int v = c < 128 ? VALUES[c] : -1;
            if (v < 0) {
                continue;
            }
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write((bits >> count) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
