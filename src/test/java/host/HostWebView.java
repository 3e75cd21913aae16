/*
 * Gives a Robolectric WebView a working page engine. loadUrl and link taps start a background
 * fetch over HTTP(S) that follows redirects by hand and stores cookies in the CookieManager. The
 * result is posted to the main looper, where show records history and the cache and calls the
 * client's callbacks. Back and forward replay pages from the cache without fetching. text and
 * tapLink read the last page shown, so a page appears only after the main looper has run, for
 * example in AndroidHost.pump.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * The web engine a real WebView has and Robolectric's does not: loadUrl, back and forward fetch the
 * page over HTTP(S) (localhost only: the stand-in server), following redirects and keeping cookies
 * in the CookieManager; the page goes to history and the client hears onPageStarted, progress and
 * onPageFinished; a failure goes to onReceivedError; a file goes to the DownloadListener. A person
 * taps a link of the page with {@link #tapLink}.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /**
     * Matches only anchors written exactly as <a href="...">text</a>: group 1 is the href and
     * group 2 the link text, which must contain no tag.
     */
    private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>");
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) host web view";

    @RealObject
    private WebView real;
    /**
     * Starts empty, so text and tapLink work before any page has loaded.
     */
    private volatile String page = "";
    /**
     * Null until the first page is shown; tapLink needs it to resolve a link starting with a
     * slash.
     */
    private String pageUrl;
    /**
     * Last HTML shown for each URL, read by goBack and goForward.
     */
    private final Map<String, String> cache = new HashMap<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // The fetch runs on its own thread, so this returns before the page arrives.
        super.loadUrl(url, headers);
        open(url, true);
    }

    /** Back and forward show the page from the cache, as a WebView's back-forward cache does. */
    @Implementation
    @Override
    protected void goBack() {
        super.goBack();
        // No fetch and no history push: the entry that super moved to is shown from the cache.
        show(getUrl(), cache.get(getUrl()), false);
    }

    @Implementation
    @Override
    protected void goForward() {
        super.goForward();
        show(getUrl(), cache.get(getUrl()), false);
    }

    /** The page's text without its tags. */
    public String text() {
        // Example: "<head><title>T</title></head><h1>Hi</h1><p>There" becomes "Hi\nThere" once the
        // head is dropped, p and h1 turn into line breaks, remaining tags are removed and the
        // result is trimmed.
        return page.replaceAll("<head>.*</head>", "").replaceAll("<(p|h1)>", "\n").replaceAll("<[^>]*>", "").trim();
    }

    /** Taps the link with the given text of the page in a shown web view; false if there is none. */
    static boolean tapLink(List<View> roots, String text) {
        for (View root : roots) {
            // Only the first WebView found depth-first in each window is searched.
            WebView w = (WebView) AndroidHost.first(root, x -> x instanceof WebView);
            if (w != null) {
                HostWebView s = Shadow.extract(w);
                Matcher m = LINK.matcher(s.page);
                while (m.find()) {
                    if (m.group(2).equals(text)) {
                        // Unescaping &amp; keeps query strings with several parameters intact.
                        String href = m.group(1).replace("&amp;", "&");
                        String abs = href.startsWith("/") ? s.pageUrl.replaceFirst("^(\\w+://[^/]+).*", "$1") + href : href;
                        WebViewClient c = s.getWebViewClient();
                        // As on a device, the client may take the URL itself; only if it does not
                        // is the page loaded and pushed to history.
                        if (c == null || !c.shouldOverrideUrlLoading(w, abs)) {
                            s.open(abs, true);
                        }
                        // True once a matching link is found, even when the client took the URL.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void open(String url, boolean push) {
        // The fetch's result is posted here so client callbacks run on the main looper, as on a
        // device.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Runnable done;
            try {
                done = fetch(url, push);
            } catch (IOException e) {
                // Non-local hosts fail inside fetch with UnknownHostException and so report
                // ERROR_HOST_LOOKUP; any other IOException, too many redirects included, reports
                // ERROR_IO.
                int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                        : e instanceof ConnectException ? WebViewClient.ERROR_CONNECT
                        : e instanceof SSLException ? WebViewClient.ERROR_FAILED_SSL_HANDSHAKE : WebViewClient.ERROR_IO;
                done = () -> {
                    if (getWebViewClient() != null) {
                        getWebViewClient().onReceivedError(real, code, String.valueOf(e.getMessage()), url);
                    }
                    // Progress still reaches 100 after an error, so a progress display finishes.
                    progress();
                };
            }
            main.post(done);
        }, "HostWebView").start();
    }

    private Runnable fetch(String url, boolean push) throws IOException {
        String at = url;
        // At most ten responses are followed; after the tenth redirect the loop ends and the fetch
        // fails.
        for (int hops = 0; hops < 10; hops++) {
            URL u = new URL(at);
            if (!"localhost".equals(u.getHost()) && !"127.0.0.1".equals(u.getHost())) {
                throw new UnknownHostException(u.getHost() + " (the host's web view reaches localhost only)");
            }
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Redirects are followed by hand, so cookies set on each hop are stored for that hop's
            // URL and sent on the next.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", USER_AGENT);
            String cookie = CookieManager.getInstance().getCookie(at);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            int status = c.getResponseCode();
            // Header index 0 is the status line, whose key is null, so scanning starts at 1 and
            // stops at the first missing key.
            for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                    CookieManager.getInstance().setCookie(at, c.getHeaderField(i));
                }
            }
            // Only 301 and 302 are followed; Location is resolved against the current URL, so a
            // relative value works.
            if (status == 301 || status == 302) {
                at = new URL(u, c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            String type = String.valueOf(c.getContentType());
            String disposition = c.getHeaderField("Content-Disposition");
            // A missing content type becomes "null", which does not start with text/html, so such
            // a response is also handed on as a download.
            if (disposition != null || !type.startsWith("text/html")) {
                long length = c.getContentLengthLong();
                c.disconnect();
                String file = at;
                return () -> {
                    if (getDownloadListener() != null) {
                        getDownloadListener().onDownloadStart(file, USER_AGENT, disposition, type, length);
                    }
                };
            }
            // For a status of 400 or above the body comes from the error stream, so error pages
            // are shown; a null stream gives an empty page.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(b);
                in.close();
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            String html = b.toString(StandardCharsets.UTF_8);
            String shown = at;
            return () -> show(shown, html, push);
        }
        throw new IOException("too many redirects: " + url);
    }

    private void show(String url, String html, boolean push) {
        if (push) {
            // Only new loads extend the history; back and forward pass false here.
            pushEntryToHistory(url);
        }
        cache.put(url, html);
        pageUrl = url;
        page = html;
        // The client hears started, progress 100 and finished in that order, all within this one
        // call.
        if (getWebViewClient() != null) {
            getWebViewClient().onPageStarted(real, url, null);
        }
        progress();
        if (getWebViewClient() != null) {
            getWebViewClient().onPageFinished(real, url);
        }
    }

    private void progress() {
        if (getWebChromeClient() != null) {
            getWebChromeClient().onProgressChanged(real, 100);
        }
    }
}
