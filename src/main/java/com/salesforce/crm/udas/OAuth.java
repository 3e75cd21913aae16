package com.salesforce.crm.udas;

import android.net.Uri;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.ReadOAuthInfo;
import com.salesforce.crm.transport.Encryption;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Pair;
import com.salesforce.crm.util.Sha1Signer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OAuth implements an OAuth 1.0 signature calculation based on the provided consumer/token pairs
 * and parameters.
 * Instances are immutable and thread-safe.
 */
public class OAuth {
	private static final Logger logger = AXMLog.getLogger(OAuth.class);

    /**
     * Nonce and timestamp are fixed at construction, so every signature from one instance reuses
     * them. A fresh nonce needs a new instance.
     */
    private final Token consumer;
    private final Token token;
    
    private final String nonce;
    private final String timestamp;
	
    /**
     * Create an OAuth instance from a ReadOAuthInfo object, using its token and secret as they are
     */
    public OAuth(ReadOAuthInfo oauthInfo) {
        this(oauthInfo, false);
    }

    /**
     * Create an OAuth instance from a ReadOAuthInfo object, optionally decrypting its token and
     * secret
     */
    public OAuth(ReadOAuthInfo oauthInfo, boolean useSecretKey) {
        // Consumer key and secret are the fixed strings given here. Only the token and token
        // secret come from oauthInfo, and they are decrypted only when useSecretKey is true.
        this("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET",
                useSecretKey ? Encryption.decryptPassword(oauthInfo.getOAuthToken()) :
                               oauthInfo.getOAuthToken(),
                useSecretKey ? Encryption.decryptPassword(oauthInfo.getOAuthSecret()) :
                               oauthInfo.getOAuthSecret());
    }

    /**
     * Create an OAuth object, with generated timestamp and nonce values.
     */
	public OAuth(String conKey, String conSecret, String tknKey, String tknSecret) {
	    // The timestamp is whole seconds, e.g. 12345678 ms becomes 12345. The nonce is a random
	    // UUID string.
	    this(conKey, conSecret, tknKey, tknSecret, UUID.randomUUID().toString(), System.currentTimeMillis()/1000L);
	}
	
	/**
	 * Create an OAuth object with the given nonce and timestamp (in seconds).
	 */
    OAuth(String conKey, String conSecret, String tknKey, String tknSecret, String nonce, long timestamp) {
        this.consumer = new Token(conKey, conSecret);
        this.token = new Token(tknKey, tknSecret);
        this.nonce = nonce;
        this.timestamp = String.valueOf(timestamp);
    }

    public Token getConsumer() {
		return this.consumer;
	}
	
	public Token getToken() {
		return this.token;
	}
	
	public String getNonce() {
		return this.nonce;
	}
	
	public String getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Returns the Authorization HTTP header value that can be sent to the server.
	 */
	public String calculateAuthorizationHeader(String httpMethod, String url, String... additionalParams) {
	    // The key, token and signature are percent-encoded. Signature method, timestamp and nonce
	    // are appended unencoded.
	    String sig = calculateSignature(httpMethod, url, additionalParams);
	    
        StringBuilder auth = new StringBuilder(100);
	    auth.append("OAuth ");
	    auth.append("oauth_consumer_key=\"").append(Uri.encode(getConsumer().getKey())).append("\", ");
	    auth.append("oauth_token=\"").append(Uri.encode(getToken().getKey())).append("\", ");
	    auth.append("oauth_signature_method=\"").append(getSignatureMethod()).append("\", ");
	    auth.append("oauth_signature=\"").append(Uri.encode(sig)).append("\", ");
	    auth.append("oauth_timestamp=\"").append(getTimestamp()).append("\", ");
	    auth.append("oauth_nonce=\"").append(getNonce()).append("\"");
        
	    return auth.toString();
	}
	
	/**
	 * Returns the oauth signature for the specified resource url and under the specified httpMethod.
	 * The oauth parameters will be appended to the signature automatically.
	 * Additional parameters which are part of the request may be specified as well, as
	 * key/value pairs in that order.  i.e. key1, value1, key2, value2
	 */
	public String calculateSignature(String httpMethod, String url, String... additionalParams) {
	    // The assert only runs with assertions enabled. Otherwise an odd count fails in
	    // getSignatureBase with ArrayIndexOutOfBoundsException when it reads the missing value.
	    assert additionalParams == null || additionalParams.length % 2 == 0 : "You must supply an even number of values for additionalParams";
	    
	    String toSign = getSignatureBase(httpMethod, url, additionalParams);
	    // The HMAC key is the consumer secret and token secret joined by "&", e.g. "cs" and "ts"
	    // give "cs&ts". An empty token secret still leaves the trailing "&".
	    return sign(toSign, consumer.getSecret() + "&" + token.getSecret());
	}
	
	/**
	 * Creates the oauth signature from the oauth signature base and key values.
	 */
	String sign(String toSign, String withSecret) {
	    // Checked crypto exceptions are logged and rethrown unchecked, so a caller never receives
	    // a partial signature.
	    try {
            return Sha1Signer.sign(toSign, withSecret);
        } catch (InvalidKeyException ex) {
        	logger.log(Level.WARNING, "Error generating oauth signature", ex);
            throw new RuntimeException(ex);
        } catch (NoSuchAlgorithmException ex) {
        	logger.log(Level.WARNING, "Error generating oauth signature", ex);
            throw new RuntimeException(ex);
        }
	}
	
	public String getSignatureMethod() {
	    return "HMAC-SHA1";
	}
	
	/**
	 * Generates and returns the signature base string
	 */
	String getSignatureBase(String httpMethod, String url, String... additionalParams) {
        // Each parameter becomes an encoded "name=value" string before sorting, so sorting happens
        // on the encoded forms.
        List<String> params = Lists.newArrayList();
        params.add(encode("oauth_consumer_key", consumer.getKey()));
        params.add(encode("oauth_signature_method", getSignatureMethod()));
        params.add(encode("oauth_timestamp", timestamp));
        params.add(encode("oauth_nonce", nonce));
        params.add(encode("oauth_token", token.getKey()));

        if (additionalParams != null) {
            for (int i = 0; i < additionalParams.length; i += 2) {
                params.add(encode(additionalParams[i], additionalParams[i + 1]));
            }
        }

        // sort and encode.  Sort first using the default sort, which will sort in byte-order.
        String[] sortedParams = params.toArray(new String[params.size()]);
        // String sort compares UTF-16 code units of the whole "name=value" strings. For
        // percent-encoded ASCII this equals byte order.
        Arrays.sort(sortedParams);
        String encodedParams = Joiner.on("&").join(sortedParams);
        
        // The joined parameters are encoded again, so their "&" and "=" become %26 and %3D. The
        // HTTP method is used exactly as given.
	    return httpMethod + "&" + Uri.encode(normalizeUrl(url)) + "&" + Uri.encode(encodedParams);
	}
	
	/** normalizes a url by getting rid of query params, fragments, etc. */
	static String normalizeUrl(String url) {
	    Uri u = Uri.parse(url);

	    // The url must be absolute; getScheme or getPath returning null would throw here. Only the
	    // scheme is lowercased.
	    String sc = u.getScheme().toLowerCase();
        StringBuilder n = new StringBuilder(url.length());
	    n.append(sc);
	    n.append("://");
	    n.append(u.getHost());
	    
	    int port = u.getPort();
	    if (port > 0) {
	         n.append(':').append(String.valueOf(port));
	    }
	    
	    String path = u.getPath();
	    // Exactly one trailing slash is dropped, e.g. "/a/" becomes "/a" and "/" becomes "".
	    if (path.endsWith("/")) {
	        path = path.substring(0, path.length() - 1);
	    }
	    
        n.append(path);

	    return n.toString();
	}

	static String encode(String name, String value) {
	    // Name and value are encoded separately, so the "=" stays a literal separator, e.g. ("a
	    // b", "c") gives "a%20b=c".
	    return Uri.encode(name) + "=" + Uri.encode(value);
	}

	/**
	 * Simple pair of key/value values
	 */
	public static class Token extends Pair<String,String> {
		/**
		 * The key is stored as first and the secret as second of the pair.
		 */
		Token(String key, String secret) {
			super(key, secret);
		}
		
		public String getKey() {
			return first;
		}
		
		public String getSecret() {
			return second;
		}
	}
}
