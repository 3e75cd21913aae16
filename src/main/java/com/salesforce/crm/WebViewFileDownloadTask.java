/*
 * Downloads the URL of a WebViewDownloadInfo with an HTTP GET on a background thread, writing it
 * into a "Salesforce" folder on external storage when that is mounted, or into app-private
 * internal storage otherwise. doInBackground records the request, any exception and the target
 * file in fields, and onPostExecute, on the main thread, reads them to choose the cancel, error or
 * completion callback. cancelDownload may be called while the copy runs; the loop checks the flag
 * after each chunk, and a canceled or failed download has its partial file deleted.
 */
package com.salesforce.crm;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Pair;

import com.salesforce.crm.util.AXMLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Performs downloads in background and notifies the caller on the main thread.
 */
public class WebViewFileDownloadTask extends AsyncTask<WebViewDownloadInfo, Void, File> {
    private final static Logger logger = AXMLog.getLogger(WebViewFileDownloadTask.class);
    public interface DownloadStatusListener {
        void downloadError(Exception ex);
        void downloadCanceledByUser();

        /**
         * Called when the download is complete.
         * @param srcInfo The WebViewDownloadInfo object that was the actual download request
         * @param localFile The local file containing the downloaded data. An intent may open this.
         */
        void downloadComplete(WebViewDownloadInfo srcInfo, Uri localFile);

    }
    private final Context context;
    private final DownloadStatusListener listener;
    /**
     * Written by doInBackground and read by onPostExecute to pick the error callback.
     */
    private Exception exception;
    /**
     * Volatile because cancelDownload writes it on the caller's thread while doInBackground reads
     * it on the worker thread.
     */
    private volatile boolean canceled;
    private WebViewDownloadInfo sourceInfo;

    WebViewFileDownloadTask(Context ctx, DownloadStatusListener dsl) {
        this.context = ctx;
        this.listener = dsl;
    }

    private Pair<File, FileOutputStream> getExtDestination(String filename) throws FileNotFoundException {
        File extRoot = Environment.getExternalStorageDirectory();
        File downloadDir = new File(extRoot, "Salesforce");
        // If the folder cannot be made, the FileOutputStream below throws FileNotFoundException,
        // which doInBackground reports as a download error.
        downloadDir.mkdirs();
        File file = new File(downloadDir, filename);
        FileOutputStream fos = new FileOutputStream(file);
        return Pair.create(file, fos);
    }

    private Pair<File, FileOutputStream> getIntDestination(String filename) throws FileNotFoundException {
        // getFileStreamPath names the same file openFileOutput writes, so the caller can delete it
        // or build a Uri from it; MODE_PRIVATE overwrites an existing file of that name.
        File file = context.getFileStreamPath(filename);
        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        return Pair.create(file, fos);
    }
    private Pair<File, FileOutputStream> getDestination(WebViewDownloadInfo info) throws FileNotFoundException {
        String extState = Environment.getExternalStorageState();
        // Only a writable mounted state picks external storage; read-only, removed or unmounted
        // media fall back to internal storage.
        return (Environment.MEDIA_MOUNTED.equals(extState))?
            getExtDestination(info.filename) : getIntDestination(info.filename);
    }
    public void cancelDownload() {
        canceled = true;
    }

    @Override
    protected File doInBackground(WebViewDownloadInfo... params) {
        // Only the first parameter is used; it is kept so onPostExecute can pass it to
        // downloadComplete.
        sourceInfo = params[0];
        File file = null;
        try {
            Pair<File, FileOutputStream> dest = getDestination(sourceInfo);
            FileOutputStream fos = dest.second;
            file = dest.first;
            try {
                HttpGet req = new HttpGet(sourceInfo.url);
                if (sourceInfo.hasUserAgent()) {
                    req.setHeader("User-Agent", sourceInfo.userAgent);
                }
                if (sourceInfo.cookie!=null) {
                    req.setHeader("Cookie", sourceInfo.cookie);
                }
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(req);
                InputStream is = response.getEntity().getContent();
                try {
                    // A non-200 status is thrown so it takes the same path as any failure: logged,
                    // stored and the opened file deleted, with the stream still closed by the
                    // finally.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new Exception("Couldn't download content");
                    }
                    byte[] buff = new byte[4096];
                    int rc;
                    long bytesDownloaded = 0;
                    while((rc=is.read(buff))>0) {
                        fos.write(buff, 0, rc);
                        bytesDownloaded += rc;
                        // Cancellation is checked after each chunk of up to 4096 bytes is written,
                        // so at most one chunk is written after cancelDownload.
                        if (canceled) {
                            // User has canceled download: abort the request and break
                            // out of this loop. This will cause a delete at the end.
                            req.abort();
                            break;
                        }
                    }
                    // Also logged on cancel, counting only the bytes written before the break.
                    String formattedBytes = Formatter.formatShortFileSize(context, bytesDownloaded);
                    logger.info("downloaded " + formattedBytes + " bytes from " + sourceInfo.url);
                } finally {
                    is.close();
                }
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "exception during download:" + ex.getMessage(), ex);
            this.exception = ex;
            // file is still null if the destination could not be opened
            if (file != null) {
                file.delete();
            }
        }
        // A cancel arriving after the copy loop finished also discards the completed file here.
        if (canceled) {
            logger.log(Level.INFO, "download cancelled by user");
            if (file != null) {
                file.delete();
            }
        }
        // A null result marks cancel or error; onPostExecute tells these apart through the fields,
        // not the result.
        return (canceled || this.exception!=null)? null : file;
    }

    @Override
    protected void onPostExecute(File result) {
        if (listener == null) {
            // if no way to notify the user then delete the results
            if (result != null) {
                result.delete();
            }
        } else if (canceled) {
            listener.downloadCanceledByUser();
        } else if (exception != null) {
            listener.downloadError(exception);
        } else {
            // Reached only when neither the cancel flag nor an exception is set.
            listener.downloadComplete(sourceInfo, Uri.fromFile(result));
        }
    }
}
