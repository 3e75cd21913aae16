/*
 * Shows a WebView that loads the URI carried in the hosting activity's Intent data, with the title
 * bar taken from the Intent's title extra. Each resume connects a TransportServiceConnector, and
 * the service callback runs loadContent. For URIs that Uris.isSfdc accepts, loadContent starts
 * OAuthTask, which posts a signed login request on a background thread and loads the redirect it
 * gets back; other URIs load directly. Downloads run in WebViewFileDownloadTask behind a progress
 * dialog, and the task's callbacks close the dialog and then open the file or show a toast.
 */
package com.salesforce.crm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.salesforce.crm.datastore.OAuthSettings;
import com.salesforce.crm.datastore.ReadOAuthInfo;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.OAuth;
import com.salesforce.crm.util.AXMLog;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class looks and quacks weirdly like an activity, however, it's a fragment, so it can
 * be embedded into an activity. It contracts with the hosting activity via the Intent. That
 * is the hosting activity must set up the Intent in advance, rather than calling some method
 * on this fragment.
 */
public class WebViewFragment extends Fragment implements TransportServiceConnector.Listener, DownloadListener, WebViewFileDownloadTask.DownloadStatusListener {
    /**
     * Intent extra key for the title bar text; when the extra is absent the app name is shown
     * instead.
     */
    static final String EXTRA_TITLE = "title";

    private static final Logger logger = AXMLog.getLogger(WebViewFragment.class);

    private WebView webview;
    private ImageView back;
    private ImageView fwd;
    private TextView title;
    private ProgressBar progress;
    /**
     * Created once on the first resume and reused, then connected on every resume and disconnected
     * on every pause.
     */
    private TransportServiceConnector connector;
    /**
     * Set only by onTransportServiceAvailable; loadContent reads its database manager for
     * Uris.isSfdc URIs, so those loads wait for the service callback.
     */
    private ITransportService transport;
    /**
     * Dialog for the running download, or null once a download has finished, failed or been
     * canceled.
     */
    private WebViewFileDownloadProgressFragment downloadProgress;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.webview_f, container, false);
        
        this.webview = (WebView) v.findViewById(R.id.webview);
        this.back = (ImageView) v.findViewById(R.id.navigate_back);
        this.fwd = (ImageView) v.findViewById(R.id.navigate_fwd);
        this.title = (TextView) v.findViewById(R.id.title_bar_header_text);
        this.progress = (ProgressBar) v.findViewById(R.id.progress_bar);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(false);
        this.webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webview.setWebChromeClient(new AuthWebChromeClient());
        this.webview.setWebViewClient(new AuthWebViewClient());
        this.webview.setDownloadListener(this);

        // state restoration on orientation change
        if (savedInstanceState != null) {
            this.webview.restoreState(savedInstanceState);
        }

        // The title comes from the activity's Intent rather than fragment arguments, so the host
        // must fill the Intent before this view is created.
        String t = getActivity().getIntent().getStringExtra(EXTRA_TITLE);
        if (t == null) {
            t = getString(R.string.app_name);
        }
        this.title.setText(t);
        
        fwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment.this.webview.goForward();
            }
        });
        
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment.this.webview.goBack();
            }
        });
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lazy creation keeps a single connector for the fragment's life, so the same listener is
        // connected and disconnected each time.
        if (this.connector == null) {
            this.connector = new TransportServiceConnector(this);
        }
        connector.connect(getActivity());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        connector.disconnect(getActivity());
    }
 
    private void updateButtonState() {
        back.setEnabled(webview.canGoBack());
        fwd.setEnabled(webview.canGoForward());
    }

    private void loadContent() {
        // Runs before the activity check so the arrows match the WebView history even when the
        // load is skipped.
        updateButtonState();
        if (getActivity() == null) {
            logger.warning("loadContent called, but we have no attached activity!");
            return;
        }
        Uri u = getActivity().getIntent().getData();
        logger.info("loadContent: " + u.toString());
        // For example, a URI accepted by Uris.isSfdc goes through OAuthTask using OAuthSettings
        // built from the transport's database manager, while any other URI is handed straight to
        // the WebView.
        if (Uris.isSfdc(u)) {
            OAuthTask t = new OAuthTask(u, new OAuthSettings(this.transport.getDatabaseManager()));
            t.execute();
        } else {
            webview.loadUrl(u.toString());
        }
    }
    
    @Override
    public void onTransportServiceAvailable(ITransportService ts) {
        this.transport = ts;
        loadContent();
    }

    @Override
    public void onTransportServiceDisconnected() { }

    /**
     * Returns true when it used the back press to step back in the page history, and false when
     * there is no history left so the caller can handle the press itself.
     */
    boolean onBackPressed() {
        if (this.webview.canGoBack()) {
            this.webview.goBack();
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        final WebViewDownloadInfo info = new WebViewDownloadInfo(url, userAgent, contentDisposition, mimetype, contentLength);
        logger.info("file download request for " + info);
        // Each new download replaces the reference, so only the latest dialog is closed by
        // onDownloadOver.
        this.downloadProgress = new WebViewFileDownloadProgressFragment();
        final WebViewFileDownloadTask t = new WebViewFileDownloadTask(getActivity(), this);
        // Canceling the dialog cancels the task, which then reports through downloadCanceledByUser
        // instead of complete or error.
        this.downloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                t.cancelDownload();
            }
        });
        FragmentManager mgr = getFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();
        // The dialog is shown before the task starts so that it already exists when a callback
        // tries to dismiss it.
        this.downloadProgress.show(ft, "download");
        t.execute(info);
    }
    
    /**
     * Either a download has successfully downloaded or it errored; the progress dialog
     * is dismissed and the user gets brought back to the web view
     */
    private void onDownloadOver() {
        // Complete and error callbacks both land here; an earlier download may already have
        // dismissed and dropped the dialog.
        if (this.downloadProgress != null) {
            this.downloadProgress.dismiss();
        }
        this.downloadProgress = null;
    }
    
    @Override
    public void downloadComplete(WebViewDownloadInfo sourceInfo, Uri localFileUrl) {
        onDownloadOver();
        Intent v = new Intent(Intent.ACTION_VIEW);
        // Setting the source MIME type lets the system choose a viewer for the saved file; when no
        // activity can handle it, a toast is shown instead.
        v.setDataAndType(localFileUrl, sourceInfo.mimeType);
        try {
            startActivity(v);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.webview_no_activity, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void downloadError(Exception ex) {
        onDownloadOver();
        Toast.makeText(getActivity(), getString(R.string.webview_download_err, ex.getMessage()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void downloadCanceledByUser() {
        // The cancel gesture has already closed the dialog, so only the reference is cleared here.
        this.downloadProgress = null;
        Toast.makeText(getActivity(), getString(R.string.webview_download_canceled), Toast.LENGTH_SHORT).show();
    }

    private class AuthWebViewClient extends WebViewClient {
        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                Message resend) {
            logger.info("onFormResubmission :" + resend.toString());
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            logger.fine("onLoadResource :" + url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            logger.warning("onReceivedError :" + errorCode + ":" + description + ":" + failingUrl);
            String userMsg = formatError(errorCode, description, failingUrl);
            Toast.makeText(getActivity(), userMsg, Toast.LENGTH_LONG).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logger.fine("shouldOverrideUrlLoading :" + url);
            // Returning true stops the WebView from opening the login page itself. loadContent
            // then repeats the whole flow for the Intent URI, so a Salesforce target gets a fresh
            // OAuth login.
            if (Uris.isLogin(Uri.parse(url))) {
                loadContent();
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * Maps the error code to a message resource, with any code not listed falling back to the
         * generic message. Every message is formatted with failingUrl first and description
         * second; for example, -8 gives webview_error_no_conn.
         */
        private String formatError(int errorCode, String description, String failingUrl) {
            int msgId = R.string.webview_error_generic;
            switch (errorCode) {
            case -2: // ERROR_HOST_LOOKUP
                msgId = R.string.webview_error_no_server;
                break;
            case -6: // ERROR_CONNECT
            case -7: // ERROR_IO
            case -8: // ERROR_TIMEOUT
                msgId = R.string.webview_error_no_conn;
                break;
            case -11: // ERROR_FAILED_SSL_HANDSHAKE
                msgId = R.string.webview_error_no_sec_conn;
                break;
            }
            return getString(msgId, failingUrl, description);              
        }
    }

    private class AuthWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar shows while progress is below 100. Button state is refreshed on each
            // progress update so the arrows follow history changes made during navigation.
            progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
            updateButtonState();
        }
    }
    
    /**
     * This task posts an OAuth-signed login request carrying the target as startURL,
     * and returns the redirect location to load in the web view.
     */
    private class OAuthTask extends AsyncTask<Void, Void, String> {
        private final Uri finalUri;
        private final ReadOAuthInfo oauthInfo;

        OAuthTask(Uri finalUri, ReadOAuthInfo oauthInfo) {
            this.finalUri = finalUri;
            this.oauthInfo = oauthInfo;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            OAuth oauth = new OAuth(oauthInfo);
            // The target goes URL-encoded into the startURL query parameter of the login endpoint.
            HttpPost post = new HttpPost(oauthInfo.getOAuthLogin(true) + "/?startURL=" + Uri.encode(finalUri.toString()));
            // The signature covers the method, the login base URL without the query, and the
            // startURL pair with its unencoded value.
            post.addHeader("Authorization", oauth.calculateAuthorizationHeader("POST", oauthInfo.getOAuthLogin(true), "startURL", finalUri.toString()));

            HttpClient client = new DefaultHttpClient();
            client.getParams().setBooleanParameter("http.protocol.handle-redirects", false); // we need to see 302s
            try {
                HttpResponse r = client.execute(post);
                try {
                    logger.info("oauth response status code = " + r.getStatusLine().getStatusCode());
                    // A 302 returns its Location header as the page to load; any other status
                    // falls through and returns null.
                    if (r.getStatusLine().getStatusCode() == 302) {
                        return r.getFirstHeader("Location").getValue();
                    }
                } finally {
                    // The entity is consumed in finally so the connection is released even when
                    // the 302 branch returns early.
                    r.getEntity().consumeContent();
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "unable to get oauth token", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result covers both a non-302 status and an I/O failure. The activity is
            // checked because the fragment may have been detached while the request ran.
            if (result == null) {
                Context ctx = getActivity();
                if (ctx != null) {
                    Toast.makeText(ctx, R.string.webview_error_generic, Toast.LENGTH_LONG).show();
                }
            } else {
                webview.loadUrl(result);
            }
        }
    }
}
