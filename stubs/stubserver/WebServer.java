/*
 * Runs one HTTP listener on a free loopback port, and every request goes through handle, which
 * tries its branches in a fixed order. /login and /frontdoor are checked before the session
 * cookie, so they are the only paths that work without one. The sessions map links the random hex
 * id made at login to the user that its token maps to. Frontdoor accepts only an id already in
 * that map, and every later branch needs the sid cookie to name one. Record lookups read the
 * shared Store, and page wraps every HTML reply in the same title and heading.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in sync server (localhost only, for tests): its web side, over plain HTTP (under
 * Robolectric the app's HttpClient meets android-all's partial org.apache.http.conn.ssl classes and
 * cannot speak HTTPS). POST /login
 * with the OAuth header of a token the sync server gave answers a 302 to /frontdoor, which sets the
 * session cookie and sends on to the page asked for (startURL). With that cookie it serves /home,
 * a page for each record of the store (any path ending in its id) and /download/&lt;id&gt;, the body
 * of an attachment.
 */
class WebServer {
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final Pattern ID = Pattern.compile("/([A-Za-z0-9]{18})$");

    private final Store store;
    private final Map<String, String> tokens;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    WebServer(Store store, Map<String, String> tokens) throws IOException {
        this.store = store;
        this.tokens = tokens;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            URI u = x.getRequestURI();
            String path = u.getPath();
            String query = u.getRawQuery() == null ? "" : u.getRawQuery();
            if (path.startsWith("/login")) {
                Matcher m = TOKEN.matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
                String user = m.find() ? tokens.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
                if (!"POST".equals(x.getRequestMethod()) || user == null) {
                    reply(x, 401, "text/html", page("Not authorized", "<p>Sign in from the app.</p>"));
                    return;
                }
                String sid = Long.toHexString(random.nextLong());
                sessions.put(sid, user);
                redirect(x, url("/frontdoor?sid=" + sid + "&retURL=" + enc(param(query, "startURL"))));
            } else if (path.equals("/frontdoor") && sessions.containsKey(param(query, "sid"))) {
                x.getResponseHeaders().add("Set-Cookie", "sid=" + param(query, "sid") + "; Path=/");
                String to = param(query, "retURL");
                redirect(x, to.startsWith("/") ? url(to) : to);
            } else if (!sessions.containsKey(cookie(x, "sid"))) {
                reply(x, 401, "text/html", page("Session expired", "<p>Open the page from the app again.</p>"));
            } else if (path.startsWith("/download/") && record(path, "SFAttachment") != null) {
                Store.Rec a = record(path, "SFAttachment");
                x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + a.fields.get("Name") + "\"");
                reply(x, 200, a.fields.get("ContentType"), Base64.getMimeDecoder().decode(a.fields.get("Body")));
            } else if (path.equals("/home")) {
                StringBuilder b = new StringBuilder();
                for (Store.Rec r : store.changedSince(-1)) {
                    if (r.table.equals("SFAccount") || r.table.equals("SFContentVersion")) {
                        b.append("<p><a href=\"/").append(r.id).append("\">").append(title(r)).append("</a></p>");
                    }
                }
                reply(x, 200, "text/html", page("Home", b.toString()));
            } else if (record(path, null) != null) {
                reply(x, 200, "text/html", recordPage(record(path, null)));
            } else {
                reply(x, 404, "text/html", page("Not found", "<p>" + path + "</p>"));
            }
        } finally {
            x.close();
        }
    }

    /** A record's page: its fields, its attachments to download and, for content, a link to send it by email. */
    private byte[] recordPage(Store.Rec r) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> f : r.fields.entrySet()) {
            b.append("<p>").append(f.getKey()).append(": ").append(f.getValue()).append("</p>");
        }
        for (Store.Rec a : store.changedSince(-1)) {
            if (a.table.equals("SFAttachment") && r.id.equals(a.fields.get("ParentId"))) {
                b.append("<p><a href=\"/download/").append(a.id).append("\">").append(a.fields.get("Name")).append("</a></p>");
            }
        }
        if (r.table.equals("SFContentVersion")) {
            b.append("<p><a href=\"mobileforce://mailto?subject=").append(enc(title(r))).append("&mb=")
                    .append(enc(url("/" + r.id))).append("\">Send by email</a></p>");
        }
        return page(title(r), b.toString());
    }

    private Store.Rec record(String path, String table) {
        Matcher m = ID.matcher(path);
        Store.Rec r = m.find() ? store.get(m.group(1)) : null;
        return r == null || (table != null && !r.table.equals(table)) ? null : r;
    }

    private static String title(Store.Rec r) {
        for (String k : new String[] {"Name", "Title", "Subject"}) {
            if (r.fields.get(k) != null) {
                return r.fields.get(k);
            }
        }
        return r.id;
    }

    private static byte[] page(String title, String body) {
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String param(String query, String name) {
        for (String p : query.split("&")) {
            if (p.startsWith(name + "=")) {
                return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String cookie(HttpExchange x, String name) {
        String all = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
        for (String c : all.split(";\\s*")) {
            if (c.startsWith(name + "=")) {
                return c.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().add("Location", location);
        x.sendResponseHeaders(302, -1);
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
