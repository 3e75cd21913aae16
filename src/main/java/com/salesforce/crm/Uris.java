package com.salesforce.crm;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Rules for the links and numbers the app hands to the web view, the dialer and the messaging app.
 */
public class Uris {
    private static final String SFDC_SCHEME = Actions.BASE_SFDC_URI.getScheme();

    /**
     * True for a page of the server: a path relative to it (e.g. "/apex/Page" or "/001..."), or an
     * http(s) URL on a salesforce.com or force.com host. These are opened through an OAuth login.
     */
    public static boolean isSfdc(Uri u) {
        String scheme = u.getScheme();
        if (scheme == null) {
            String path = u.getPath();
            return path != null && path.startsWith("/");
        }
        String host = u.getHost();
        if (host == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("salesforce.com") || host.endsWith(".salesforce.com")
                || host.equals("force.com") || host.endsWith(".force.com");
    }

    /**
     * True for the server's login page: an absolute server URL on a login host, or the root of a
     * server host asked for with a startURL (where an expired session is sent back to log in).
     */
    public static boolean isLogin(Uri u) {
        if (u.getScheme() == null || !isSfdc(u)) {
            return false;
        }
        String path = u.getPath();
        return u.getHost().toLowerCase(Locale.US).startsWith("login.")
                || ((path == null || path.length() == 0 || path.equals("/")) && u.getQueryParameter("startURL") != null);
    }

    /**
     * The URL to load for a link of the form salesforce.com:///&lt;id&gt;: the record's page,
     * relative to the server. Null for any other link, which is loaded as it is.
     */
    public static Uri urlFromLink(Uri link) {
        if (!SFDC_SCHEME.equalsIgnoreCase(link.getScheme())) {
            return null;
        }
        String path = link.getPath();
        if (path == null || path.length() <= 1) {
            return null;
        }
        return Uri.parse(path);
    }

    /**
     * True when a (calculated) text value is a web link (http or https) or a Visualforce page link
     * ("/apex/..."). Null is not a link.
     */
    public static boolean isWebOrVisualforceLink(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.US);
        return v.startsWith("http://") || v.startsWith("https://") || v.startsWith("/apex/");
    }

    public static Uri makeTelUri(String number) {
        return Uri.fromParts("tel", number, null);
    }

    public static Uri makeTextMsgUri(String number) {
        return Uri.fromParts("smsto", number, null);
    }

    /**
     * The number without separators (spaces, dashes, dots, brackets), keeping digits, '+', '*'
     * and '#', so different spellings of one number compare equal. Null stays null.
     */
    public static String normalizeTel(String number) {
        return PhoneNumberUtils.stripSeparators(number);
    }
}
