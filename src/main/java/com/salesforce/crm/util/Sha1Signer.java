/*
 * Signs a string with HMAC-SHA1, keyed by a secret. Both are encoded as UTF-8, and the method
 * returns the Base64 text of the 20-byte MAC.
 */
package com.salesforce.crm.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Sha1Signer {

  public static String sign(String toSign, String withSecret)
      throws InvalidKeyException, NoSuchAlgorithmException {
    try {
      final Mac sha1 = Mac.getInstance("HmacSHA1");
      final byte[] secret = withSecret.getBytes("UTF-8");
      final byte[] clear = toSign.getBytes("UTF-8");
      final SecretKeySpec keySpec = new SecretKeySpec(secret, sha1.getAlgorithm());
      sha1.init(keySpec);
      return Base64.encode(sha1.doFinal(clear), false);
    } catch (UnsupportedEncodingException ex) {
      // The platform always supports UTF-8, so this checked exception is not expected; it is
      // rethrown unchecked.
      throw new RuntimeException(ex);  
    }
  }

}
