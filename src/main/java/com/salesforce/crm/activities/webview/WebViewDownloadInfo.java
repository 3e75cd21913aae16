package com.salesforce.crm.activities.webview;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

class WebViewDownloadInfo {
	/** The URL of the source of the download */
	final String url;
	
	/** The user agent of the browser performing the download */
	final String userAgent;
	
	/** The value of the Content-Disposition header */
    final String contentDisposition;
    
    /** The mime type */
    final String mimeType; 

    /** The length, in bytes, of the content, as specified by the server */
    final long contentLength;
    
    /** A suggested filename based on the info above, safe for the local filesystem */
    final String filename;

    WebViewDownloadInfo(String url, String userAgent,
    					String contentDisposition,
    					String mimetype, long contentLength) {
    	this.url = url;
    	this.userAgent = userAgent;
    	this.contentDisposition = contentDisposition;
    	this.mimeType = mimetype;
    	this.contentLength = contentLength;
    	this.filename = makeSafeFilename();
    }
    
    boolean hasUserAgent() {
    	return userAgent != null && userAgent.length() > 0;
    }
    
    @Override
    public String toString() {
    	return "Download:" + url + "\nmimeType:" + mimeType + 
				    "\nuserAgent:" + userAgent + "\ncontentDisposition:" + contentDisposition + 
				    "\nfilename:" + filename;
    }

    
	private String getFilenameFromContentDisposition() {
		BasicHeader h = new BasicHeader("Content-Disposition", contentDisposition);
		String fn = getFilenameParamater(h, "attachment");
		if (fn == null) {
			fn = getFilenameParamater(h, null);
		}
		if (fn == null) {
			fn = "default";
		}
		return fn;
	}
	

	private String getFilenameParamater(BasicHeader h, String elementName) {
		for (HeaderElement e : h.getElements()) {
			if (elementName == null || elementName.equalsIgnoreCase(e.getName())) {
				for (NameValuePair nvp : e.getParameters()) {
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
		for (int i = 0; i < fnLen; i++) {
			char c = fn.charAt(i);
			if ((c >= 'A' && c <= 'Z') ||
				(c >= 'a' && c <= 'z') ||
				(c >= '0' && c <= '9') ||
				c == '.' || c == ' ') {
				b.append(c);
			} else {
				b.append('_');
			}
		}
		return b.toString();
	}

}
