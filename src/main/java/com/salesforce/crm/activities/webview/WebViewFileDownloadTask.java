/*
 * Downloads one file in the background and streams the HTTP response to storage, following 301 and
 * 302 redirects itself. The canceled flag, set from another thread through cancelDownload, and the
 * exception field carry the outcome from doInBackground to onPostExecute. onPostExecute reports to
 * the listener either a cancel, an error or completion. After a failure or a cancel, any partial
 * file is deleted and doInBackground returns null.
 */
package com.salesforce.crm.activities.webview;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Pair;
import android.webkit.CookieManager;

import com.salesforce.crm.util.AXMLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** Background task that downloads a file linked from a web page, sending the
 *  user agent and cookies along and following redirects itself.
 */
public class WebViewFileDownloadTask extends AsyncTask<WebViewDownloadInfo, Void, File> {
	private static final Logger logger = AXMLog.getLogger(WebViewFileDownloadTask.class);
	
	private final Context context;
	private final DownloadStatusListener listener;
	/**
	 * Volatile because cancelDownload writes it from another thread while the read loop checks it
	 * on the background thread.
	 */
	private volatile boolean canceled;
	/**
	 * Set in doInBackground when any exception escapes the download, and read in onPostExecute.
	 */
	private Exception exception;
	
	/**
	 * doDownload takes the user agent from this field, not from its source parameter.
	 */
	private WebViewDownloadInfo sourceInfo;
	
	
	/**
	 * Each run makes at most one of these calls. A cancel takes precedence over an error.
	 */
	public interface DownloadStatusListener {
		void downloadCanceledByUser();
		void downloadError(Exception ex);
		void downloadComplete(WebViewDownloadInfo dwi, Uri fileUri);
	}
	
	WebViewFileDownloadTask(Context ctx, DownloadStatusListener dsl) {
		this.context = ctx;
		this.listener = dsl;
	}
	
	
	
	/**
	 * If the directory cannot be created, the FileOutputStream constructor throws
	 * FileNotFoundException. An existing file with the same name is overwritten.
	 */
	private Pair<File, FileOutputStream> getExtDestination(String filename) throws FileNotFoundException {
		File extRoot = Environment.getExternalStorageDirectory();
		File downloadDir = new File(extRoot, "Salesforce");
		downloadDir.mkdirs();
		File file = new File(downloadDir, filename);
		FileOutputStream fos = new FileOutputStream(file);
		return Pair.create(file, fos);
	}

	private Pair<File, FileOutputStream> getIntDestination(String filename) throws FileNotFoundException {
		// getFileStreamPath returns the File behind the stream that openFileOutput opens, so the
		// file can be deleted or returned later.
		File file = context.getFileStreamPath(filename);
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		return Pair.create(file, fos);
	}

	
	// External storage when mounted, otherwise the app's private files directory.
	private Pair<File, FileOutputStream> getDestination(WebViewDownloadInfo info) throws FileNotFoundException {
		String extState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extState) ?
					getExtDestination(info.filename) : getIntDestination(info.filename);
	}

	
	/** Cancels the download.
	 */
	public void cancelDownload() {
		// Only sets the flag. The read loop stops at its next check, and doInBackground deletes
		// the file.
		canceled = true;
	}
	
	
	@Override
	protected File doInBackground(WebViewDownloadInfo... params) {
		File file = null;
		// Only the first argument is used.
		sourceInfo = params[0];

		FileOutputStream fos = null;
		try {
			Pair<File, FileOutputStream> dest = getDestination(sourceInfo);
			fos = dest.second;
			file = dest.first;

			try {
				doDownload(fos, sourceInfo, sourceInfo.url, 0);
			} finally {
				// Closing in finally releases the stream even when doDownload throws.
				fos.close();
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "exception during download:" + ex.getMessage(), ex); 
			exception = ex;
			// file is non-null only once a destination was opened, so only partial output gets
			// deleted.
			if (file != null) {
				file.delete();
			}
		}

		// Checked separately from exception, so a cancel removes the file even when no error
		// occurred.
		if (canceled) {
			logger.log(Level.INFO, "download cancelled by user");
			if (file != null) {
				file.delete();
			}
		}
		
		if (canceled || exception != null) {
			file = null;
		}
		
		return file;
	}


	private void doDownload(FileOutputStream fos, WebViewDownloadInfo source, String url, int redirectCount) throws IOException {
		try {
			HttpGet req = new HttpGet(url);

			if (sourceInfo.hasUserAgent()) {
				req.setHeader("User-Agent", sourceInfo.userAgent);
			}
			// Attaches the WebView cookie store's cookies for this URL, so the request carries the
			// page's session.
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				req.setHeader("Cookie", cookie);
			}

			// Automatic redirect handling is off; redirects are followed below.
			final HttpClient client = new DefaultHttpClient();
			client.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpResponse response = client.execute(req);
			InputStream is = response.getEntity().getContent();
			try {
				// On 301 or 302, fetch the 'Location' target instead (at most 4 redirects).
				int sc = response.getStatusLine().getStatusCode();
				if (sc == HttpURLConnection.HTTP_MOVED_TEMP ||
					sc == HttpURLConnection.HTTP_MOVED_PERM) {
                    Header hloc = response.getFirstHeader("Location");
                    if (hloc != null && hloc.getValue() != null && redirectCount < 4) {
                    	doDownload(fos, source, URI.create(url).resolve(hloc.getValue()).toString(), redirectCount+1);
                    	return;
                    }
				}

				// Any other status throws, including a 301 or 302 that has no Location header or
				// arrives after the fourth redirect. doInBackground catches the exception.
				if (sc != HttpURLConnection.HTTP_OK) {
					throw new IOException("Couldn't download content");
				}

				byte[] buff = new byte[4096];
				int rc;
				long total = 0;
				// Reads 4096-byte chunks until read returns -1. The cancel flag is checked after
				// each chunk: the request is aborted and the loop exits with the partial data
				// already written.
				do {
					rc = is.read(buff);
					if (rc > 0) {
						fos.write(buff, 0, rc);
						total += rc;
					}
					if (canceled) {
						req.abort();
						break;
					}
				} while (rc > 0);
				// After a cancel, this logs only the bytes written before the cancel.
				logger.info("downloaded " + Formatter.formatShortFileSize(context, total) + " bytes from " + sourceInfo.url);
			}
			finally {
				is.close();
			}
		}
		finally {
			fos.close();
		}
	}




	/** Reports the outcome to the listener; without a listener the downloaded file is deleted.
	 */
	@Override
	protected void onPostExecute(File result) {
		if (listener == null) {
			if (result != null) {
				result.delete(); // nothing to hand the file to
			}
		}
		else if (canceled) {
			listener.downloadCanceledByUser();
		}
		else if (exception != null) {
			listener.downloadError(exception);
		}
		else {
			// result is non-null here, because doInBackground returns null only when canceled or
			// exception is set.
			listener.downloadComplete(sourceInfo, Uri.fromFile(result));
		}
	}
}
