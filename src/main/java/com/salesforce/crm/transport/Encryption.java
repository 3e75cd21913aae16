package com.salesforce.crm.transport;

import com.salesforce.crm.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored secrets (passwords, tokens, ids) with AES. The AES key is the SHA-256 digest of
 * the given key bytes, so a key of any length can be used. Encrypted text is PREFIX followed by
 * the Base64 of the IV and the cipher text; text without the prefix is not encrypted and is
 * returned as it is by the decrypt methods.
 */
public class Encryption {

    private static final String PREFIX = "{AES}";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static final byte[] BUILT_IN_KEY = bytes("com.salesforce.crm.transport.Encryption");

    /**
     * @param randomIv true to use a fresh random IV, stored with the cipher text (the same clear
     *        text then encrypts differently each time); false to use an all-zero IV.
     */
    public static String encryptPassword(String clearText, byte[] key, boolean randomIv) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            if (randomIv) {
                new SecureRandom().nextBytes(iv);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(bytes(clearText));
            byte[] out;
            if (randomIv) {
                out = new byte[iv.length + enc.length];
                System.arraycopy(iv, 0, out, 0, iv.length);
                System.arraycopy(enc, 0, out, iv.length, enc.length);
            } else {
                out = enc;
            }
            return PREFIX + Base64.encode(out, false);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses {@link #encryptPassword(String, byte[], boolean)} made with the same key and flag.
     * null and text that is not encrypted are returned unchanged.
     */
    public static String decryptPassword(String encrypted, byte[] key, boolean randomIv) {
        if (encrypted == null || !encrypted.startsWith(PREFIX)) {
            return encrypted;
        }
        try {
            byte[] in = Base64.decode(encrypted.substring(PREFIX.length()).toCharArray());
            byte[] iv = new byte[IV_LENGTH];
            int offset = 0;
            if (randomIv) {
                System.arraycopy(in, 0, iv, 0, IV_LENGTH);
                offset = IV_LENGTH;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            return new String(cipher.doFinal(in, offset, in.length - offset), "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts text encrypted with the built-in key.
     */
    public static String decryptPassword(String encrypted) {
        return decryptPassword(encrypted, BUILT_IN_KEY, true);
    }

    /**
     * @return the decrypted text if the input is encrypted (with the built-in key), else the
     *         input itself; null for null.
     */
    public static String getDecryptedPassword(String password) {
        return decryptPassword(password);
    }

    private static SecretKeySpec aesKey(byte[] key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
