/*
 * Captures what a WebView download request supplies, plus the cookies the CookieManager holds for
 * its URL and a filename derived from the Content-Disposition value. The filename comes from the
 * filename parameter of an "attachment" element, else of any element, else "default", and is then
 * reduced to ASCII letters, digits, dots and spaces for use as a file name on disk.
 */
package com.salesforce.crm;

import android.webkit.CookieManager;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

/**
 * Stores the information needed to download an URL to disk.
 * This class wraps up the details captures/needed in the WebView onDownloadStart method.
 */
class WebViewDownloadInfo {
    final String url;
    final String userAgent;
    final String contentDisposition;
    final String mimeType;
    final long contentLength;
    final String filename;
    final String cookie;
    WebViewDownloadInfo(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimetype;
        this.contentLength = contentLength;
        // Must run after contentDisposition is assigned above, since the filename is parsed from
        // it.
        this.filename = makeSafeFilename();
        // Cookies are read once here, so the later download sends them as they were when this
        // object was built.
        this.cookie = CookieManager.getInstance().getCookie(url);
    }

    boolean hasUserAgent() {
        return userAgent != null && userAgent.length()>0;
    }

    @Override
    public String toString() {
        return "Download:" + url + "\nmimeType:" + mimeType + "\nuserAgent:" + userAgent +
               "\ncontentDisposition:" + contentDisposition + "\nfilename:" + filename;
    }

    private String getFilenameFromContentDisposition() {
        // We either want "attachment; filename="foo"" or just "filename="foo"";
        // if neither is present we make one up.
        BasicHeader h = new BasicHeader("Content-Disposition", contentDisposition);

        String fn = getFilenameParamater(h, "attachment");
        if (fn == null) {
            // Example: "inline; filename=a.pdf" has no attachment element, so this second pass,
            // matching any element name, yields "a.pdf".
            fn = getFilenameParamater(h, null);
        }
        if (fn == null) {
            fn = "default";
        }
        return fn;
    }

    /**
     * Returns the first filename parameter, matched ignoring case, from the first element whose
     * name equals contentDispType ignoring case, or from any element when contentDispType is null;
     * null if none is found.
     */
    private String getFilenameParamater(BasicHeader h, String contentDispType) {
        for (HeaderElement he : h.getElements()) {
            if (contentDispType == null ||
                contentDispType.equalsIgnoreCase(he.getName())) {
                for (NameValuePair nvp : he.getParameters()) {
                    if ("filename".equalsIgnoreCase(nvp.getName())) {
                        return nvp.getValue();
                    }
                }
            }
        }
        return null;
    }

    private String makeSafeFilename() {
        String fn = getFilenameFromContentDisposition();
        int fnLen = fn.length();
        StringBuilder b = new StringBuilder(fnLen);
        // Replace everything except letters, digits, '.' and space with '_'
        for (int i=0; i<fnLen; i++) {
            char c = fn.charAt(i);
            // Output keeps the input length; for example "Q3/v2 é.pdf" becomes "Q3_v2 _.pdf",
            // since non-ASCII letters are replaced too.
            if ((c>='A' && c<='Z') || (c>='a' && c<='z') || (c>='0' && c<='9') ||
                c == '.' || c == ' ') {
                b.append(c);
            } else {
                b.append('_');
            }
        }
        return b.toString();
    }
}
