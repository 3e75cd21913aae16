/*
 * Hosts an embedded WebView that shows the page named in the fragment arguments, with back and
 * forward buttons, a progress bar and a title passed to the hosting activity. Each resume connects
 * a transport service, and when it becomes available loadContent loads the starting URI. That load
 * is direct, or for URIs that Uris.isSfdc accepts it goes through a background OAuth POST whose
 * redirect Location is loaded instead. Login links rerun that flow, mobileforce mailto links hand
 * off to a delivery activity, and downloads run in a cancelable background task before the saved
 * file opens in a viewer. Cookies are cleared at creation, on back navigation and after a finished
 * download.
 */
package com.salesforce.crm.activities.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

import com.salesforce.crm.NoSecondaryFragment;
import com.salesforce.crm.R;
import com.salesforce.crm.TitleAndListViewFragment;
import com.salesforce.crm.TransportServiceConnector;
import com.salesforce.crm.Uris;
import com.salesforce.crm.activities.content.DeliveryActivity;
import com.salesforce.crm.datastore.OAuthSettings;
import com.salesforce.crm.datastore.ReadOAuthInfo;
import com.salesforce.crm.udas.ITransportService;
import com.salesforce.crm.udas.OAuth;
import com.salesforce.crm.util.AXMLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends Fragment implements
  NoSecondaryFragment,
  TransportServiceConnector.Listener,
  DownloadListener,
  WebViewFileDownloadTask.DownloadStatusListener
{
  
  /**
   * Argument keys read by onCreateView and getStartingUri; getStartingUri parses the ARG_URI value
   * with no null check, so that argument has to be supplied.
   */
  final static String ARG_URI = "uri";
  final static String ARG_TITLE = "title";
  final static String ARG_TAB_ICON = "tab_icon";
  
  // Header used to disable caching when dealing with content of sensitive nature.
  final static String ARG_CACHE_CONTROL = "Cache-Control";
  /**
   * doOauthLogin sends this policy on the login POST so the credential exchange is not cached.
   */
  final static String CACHE_POLICY = "no-cache, no-store";
  final static Map<String,String> noCacheHeaders = new HashMap<String,String>() {{
    put(ARG_CACHE_CONTROL, CACHE_POLICY);
  }};

  private final static Logger logger = AXMLog.getLogger(WebViewFragment.class);

  /**
   * These views are bound in onCreateView; the button handlers, web clients and tasks all read
   * them, so they rely on the view having been created.
   */
  private SFDCWebView webview;
  private ImageView back, fwd;
  private TextView title;
  private ProgressBar progress;
  
  /**
   * Set only by onTransportServiceAvailable; loadContent reads its database manager for SFDC URIs,
   * so that path must run after the service connects.
   */
  private ITransportService transport;
  private TransportServiceConnector connector;
  
  // this attribute is not null if we're downloading a file
  private WebViewFileDownloadProgressFragment downloadProgress;
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    LinearLayout v = (LinearLayout) inflater.inflate(R.layout.webview_f, container, false);
    webview = (SFDCWebView) v.findViewById(R.id.webview);
    back = (ImageView) v.findViewById(R.id.navigate_back);
    fwd = (ImageView) v.findViewById(R.id.navigate_fwd);
    title = (TextView) v.findViewById(R.id.title_bar_header_text);
    progress = (ProgressBar) v.findViewById(R.id.progress_bar);
    
    WebSettings settings = webview.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setBuiltInZoomControls(true);
    
    // explicitly disable file access
    settings.setAllowFileAccess(false);
    
    // start with a clean cookie store
    clearCookies();
    
    webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    
    webview.setWebChromeClient(new AuthWebChromeClient());
    webview.setWebViewClient(new AuthWebViewClient());
    webview.setDownloadListener(this);
    
    // Restores back/forward history only; the starting page is loaded again whenever loadContent
    // runs after the service connects.
    if (savedInstanceState != null) {
      webview.restoreState(savedInstanceState);
    }
    
    // Falls back to the app name when no title argument was given.
    String titleText = getArguments().getString(ARG_TITLE);
    if (titleText == null) {
      titleText = getString(R.string.app_name);
    }
    
    Bitmap icon = getArguments().getParcelable(ARG_TAB_ICON);
    
    setTitle(title, titleText, icon);
    
    fwd.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        webview.goForward();
      }
    });
    
    // Going back also clears cookies, the same as onBackPressed does.
    back.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        webview.goBack();
        WebViewFragment.this.clearCookies();
      }
    });
    
    return v;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // The connector is created once and reused; onPause disconnects it, so each resume reconnects
    // and loadContent runs again on every new connection.
    if (connector == null) {
      connector = new TransportServiceConnector(this);
    }
    connector.connect(getActivity());
  }
  
  @Override
  public void onPause() {
    super.onPause();
    connector.disconnect(getActivity());
  }
  
  private void setTitle(TextView titleTextView, String title, Bitmap icon) {
    titleTextView.setText(title);
    // give feedback to the activity.
    Activity a = getActivity();
    // Only an activity that implements the listener hears about the title; the icon may be null
    // when no tab icon argument was given.
    if (a instanceof TitleAndListViewFragment.OnTitleChangeListener) {
      TitleAndListViewFragment.OnTitleChangeListener tcl = (TitleAndListViewFragment.OnTitleChangeListener) a;
      tcl.onTitleChanged(this, title, icon, 0);
    }
  }
  
  /**
   * Runs before each load and on every progress change, so the buttons follow the WebView history.
   */
  private void updateButtonState() {
    back.setEnabled(webview.canGoBack());
    fwd.setEnabled(webview.canGoForward());
  }

  private void loadContent() {
    updateButtonState();
    // The service can connect after the fragment is detached; in that case nothing is loaded and
    // the call is only logged.
    if (getActivity() == null) {
        logger.warning("loadContent called, but we have no attached activity!");
    }
    else {
      Uri u = getStartingUri();
      logger.info("loadContent: "+u.toString());
      // SFDC URIs are loaded through OAuthTask, which fetches the signed login redirect off the
      // main thread; any other URI goes straight to the WebView.
      if (Uris.isSfdc(u)) {
        OAuthTask t = new OAuthTask(u, new OAuthSettings(transport.getDatabaseManager()));
        t.execute();
      }
      else {
        webview.loadUrl(u.toString());
      }
    }
  }
  
  private Uri getStartingUri() {
    // When urlFromLink returns a mapped URL it replaces the parsed argument; on null the argument
    // is used as given.
    Uri u = Uri.parse(getArguments().getString(ARG_URI));
    Uri vf = Uris.urlFromLink(u);
    if (vf != null) {
      u = vf;
    }
    return u;
  }

  private void startContentDelivery(String url) {
    Intent i = DeliveryActivity.makeIntent(getActivity(), url);
    // Right after launching delivery, the host activity is finished with RESULT_OK, which takes
    // this fragment away too.
    startActivityForResult(i, 1);
    // report success to the caller and close.
    getActivity().setResult(Activity.RESULT_OK);
    getActivity().finish();
  }
  
  /**
   * TransportServiceConnector.Listener 
   */
  @Override
  public void onTransportServiceAvailable(ITransportService ts) {
    transport = ts;
    loadContent();
  }

  @Override
  public void onTransportServiceDisconnected() {
  }

  /**
   * Called by the host; true means a history step was consumed, false leaves back handling to the
   * host. Cookies are cleared in both cases.
   */
  boolean onBackPressed() {
    clearCookies();
    if (webview.canGoBack()) {
      webview.goBack();
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * DownloadListener
   */
  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    // Downloads are ignored while detached, because the task and the dialog both need the
    // activity.
    if (getActivity() != null) {
      final WebViewDownloadInfo info = new WebViewDownloadInfo(url, userAgent, contentDisposition, mimetype, contentLength);
      logger.info("file download request for "+info);
      downloadProgress = new WebViewFileDownloadProgressFragment();
      final WebViewFileDownloadTask t = new WebViewFileDownloadTask(getActivity(), this);
      // Cancelling the progress dialog is forwarded to the task through cancelDownload.
      downloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          t.cancelDownload();
        }
      });
      
      FragmentManager mgr = getFragmentManager();
      FragmentTransaction ft = mgr.beginTransaction();
      // The dialog is shown before the task starts, so it is on screen before any status callback
      // arrives.
      downloadProgress.show(ft, "download");
      t.execute(info);
    }
  }
  
  /**
   * The reference is cleared even when dismiss is skipped because the fragment is detached, so a
   * later call will not act on a stale dialog.
   */
  private void onDownloadOver() {
    if (getActivity() != null && downloadProgress != null) {
      downloadProgress.dismiss();
    }
    downloadProgress = null;
  }

  private void showDownloadToast(int stringId, String additionalParam) {
    Context ctx = getActivity();
    if (ctx != null) {
      // When additionalParam is given it fills the format argument of the string, for example the
      // exception message in downloadError.
      Toast.makeText(ctx, additionalParam == null ? getString(stringId) : getString(stringId, additionalParam), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * WebViewFileDownloadTask.DownloadStatusListener
   */
  @Override
  public void downloadComplete(WebViewDownloadInfo sourceInfo, Uri localFileUrl) {
    onDownloadOver();
    // The file opens with a viewer chosen by the server-reported MIME type; finally clears cookies
    // whether or not a viewer was found.
    Intent v = new Intent(Intent.ACTION_VIEW);
    v.setDataAndType(localFileUrl, sourceInfo.mimeType);
    try {
      startActivity(v);
    } catch (ActivityNotFoundException e) {
      showDownloadToast(R.string.webview_no_activity, null);
    } finally {
      clearCookies();
    }
  }
  
  @Override
  public void downloadError(Exception ex) {
    onDownloadOver();
    showDownloadToast(R.string.webview_download_err, ex.getMessage());
  }
  
  @Override
  public void downloadCanceledByUser() {
    // Only the reference is dropped here; unlike onDownloadOver, no dismiss is called.
    downloadProgress = null;
    showDownloadToast(R.string.webview_download_canceled, null);
  }
 
  private void clearCookies() {
    if (getActivity() != null) {
      // createInstance is called before the cookie manager is used, and sync flushes the removal.
      CookieSyncManager csManager = CookieSyncManager.createInstance(getActivity());
      CookieManager.getInstance().removeAllCookie();
      csManager.sync();
    }
  }

  /**
   * WebViewClient 
   */
  private class AuthWebViewClient extends WebViewClient {
    @Override
    public void onFormResubmission(WebView view, Message dontResend,
      Message resend) {
      logger.info("onFormResubmission :"+resend.toString());
      super.onFormResubmission(view, dontResend, resend);
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
      logger.fine("onLoadResource :"+url);
      super.onLoadResource(view, url);
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode,
      String description, String failingUrl) {
      logger.warning("onReceivedError :"+errorCode+":"+description+":"+failingUrl);
      if (getActivity() != null) {
        String userMsg = formatError(errorCode, description, failingUrl);
        Toast.makeText(getActivity(), userMsg, Toast.LENGTH_LONG).show();
      }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      logger.fine("shouldOverrideUrlLoading :"+url);
      // Instead of showing a login page, loadContent runs again and redoes the OAuth exchange;
      // returning true stops the WebView from loading the login URL.
      if (Uris.isLogin(Uri.parse(url))) {
        loadContent();
        return true;
      }
      else if (url.startsWith("mobileforce://mailto") || 
                url.startsWith("mobileforce:///mailto")) {
        startContentDelivery(url);
        return true;
      }
      
      return false;
    }
    
    private String formatError(int errorCode, String description, String failingUrl) {
      int msgId = R.string.webview_error_generic;
      // Connect, IO and timeout errors map to the no-connection text, host lookup to no-server,
      // SSL handshake to no-secure-connection, and any other code to the generic text; each is
      // formatted with the failing URL, then the description.
      switch (errorCode) {
        case ERROR_CONNECT:
        case ERROR_IO:
        case ERROR_TIMEOUT: msgId = R.string.webview_error_no_conn; break;
        case ERROR_HOST_LOOKUP: msgId = R.string.webview_error_no_server; break;
        case ERROR_FAILED_SSL_HANDSHAKE: msgId = R.string.webview_error_no_sec_conn; break;
        default: msgId = R.string.webview_error_generic; break;
      }
      
      return getString(msgId, failingUrl, description);
    }
  }
  
  @SuppressWarnings("deprecation")
  private class AuthWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // The bar stays visible while progress is below 100 and hides at 100.
      progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
      updateButtonState();
    }
  }

  private class OAuthTask extends AsyncTask<Void, Void, String> {
    private final Uri finalUri;
    private final ReadOAuthInfo oauthInfo;
    
    OAuthTask(Uri finalUri, ReadOAuthInfo oauthInfo) {
      this.finalUri = finalUri;
      this.oauthInfo = oauthInfo;
    }
    
    @Override
    protected String doInBackground(Void... params) {
      // The result stays null unless a 302 response supplies a Location header.
      String result = null;
      boolean firstTry = true;
      try {
        HttpResponse r = doOauthLogin(false);
        try {
          logger.info("oauth response status code = "+r.getStatusLine().getStatusCode());
          if (r.getStatusLine().getStatusCode() == 302) {
            // server sends back a redirect with the final login resource
            result = r.getFirstHeader("Location").getValue();
          }
          else if (firstTry && r.getStatusLine().getStatusCode() == 401) {
            logger.info("retrying oauth after decrypting the credentials.");
            r = doOauthLogin(true);
            logger.info("oauth response status code = "+r.getStatusLine().getStatusCode());
            if (r.getStatusLine().getStatusCode() == 302) {
              result = r.getFirstHeader("Location").getValue();
            }
          }
        }
        finally {
          // Consumes the body of the response that r currently holds, so the connection is
          // released even when reading headers throws.
          r.getEntity().consumeContent();
        }
      }
      catch (IOException ex) {
        logger.log(Level.WARNING, "unable to get oauth token", ex);
      }

      return result;
    }

    HttpResponse doOauthLogin(boolean useSecret) throws ClientProtocolException, IOException {
      OAuth oauth = new OAuth(oauthInfo, useSecret);
      // startURL is URL-encoded in the query, while the signature is computed over the base login
      // URL and the raw startURL value.
      HttpPost post = new HttpPost(oauthInfo.getOAuthLogin(true)+"/?startURL="+Uri.encode(finalUri.toString()));
      
      post.addHeader("Authorization", oauth.calculateAuthorizationHeader("POST", 
        oauthInfo.getOAuthLogin(true), "startURL", finalUri.toString()));
      post.addHeader(ARG_CACHE_CONTROL, CACHE_POLICY);
    
      HttpClient client = new DefaultHttpClient();
      // Redirects are turned off so the 302 and its Location come back to doInBackground instead
      // of being followed.
      client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
      return client.execute(post);
    }

    @Override
    protected void onPostExecute(String result) {
      // A null result, from a failed request or any non-302 response, shows the generic error;
      // otherwise the WebView loads the redirect target.
      if (result == null) {
        Context ctx = getActivity();
        if (ctx != null) Toast.makeText(ctx, R.string.webview_error_generic, Toast.LENGTH_LONG).show();
      }
      else {
        webview.loadUrl(result);
      }
    }
  }
}
