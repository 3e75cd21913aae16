package stubserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A stand-in for the app's sync server, for tests, on localhost only. It speaks the app's own
 * protocol (TCP frames, TLS after NTLS, NCONN, TPDUs, session SDATA/SCONF, the [Content]
 * message grammar) and serves a small in-memory CRM store loaded from a text file.
 */
public class SyncServer {
    private static final int DATA_CHUNK = 100000;
    /** The related list's query: SELECT * FROM Obj WHERE Field='value' [AND NameField LIKE '%term%']. */
    private static final java.util.regex.Pattern SOQL = java.util.regex.Pattern.compile(
            "(?i)SELECT \\* FROM (\\w+) WHERE (\\w+)='((?:[^'\\\\]|\\\\.)*)'(?: AND (\\w+) LIKE '%((?:[^'\\\\]|\\\\.)*)%')?\\s*");

    private final Store store;
    private final SSLContext ssl;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());
    private final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong idents = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean running;
    private ServerSocket listener;
    private WebServer web;

    public SyncServer(File dataFile, File keyStore) throws IOException, GeneralSecurityException {
        store = Store.load(dataFile);
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
    }

    /** Starts listening on 127.0.0.1 (port 0 = a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        running = true;
        web = new WebServer(store, tokens);
        Thread t = new Thread(this::acceptLoop, "SyncServer-accept");
        threads.add(t);
        t.start();
        return listener.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        if (web != null) {
            web.stop();
        }
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        for (Thread t : new ArrayList<>(threads)) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops the web side only (WebServer): its pages can no longer be reached. */
    public void stopWeb() {
        web.stop();
    }

    public int port() {
        return listener.getLocalPort();
    }

    public Store store() {
        return store;
    }

    /** Ids of the devices that have connected. */
    public Set<String> deviceIds() {
        return new HashSet<>(devices.keySet());
    }

    /**
     * Queues a system event (SENDIA_SYS_EVENTS) for a device: field 2 is the event name, fields 3..
     * the given values, field 254 the checksum the app checks (md5 hex of id, fields 2..253, salt).
     */
    public void queueSysEvent(String deviceId, String event, String... values) throws GeneralSecurityException {
        Store.Rec r = new Store.Rec("SENDIA_SYS_EVENTS", "Add", nextIdent());
        r.fields.put("2", event);
        for (int i = 0; i < values.length; i++) {
            r.fields.put(String.valueOf(3 + i), values[i]);
        }
        StringBuilder signed = new StringBuilder(r.id);
        for (String v : r.fields.values()) {
            signed.append(v);
        }
        byte[] md5 = java.security.MessageDigest.getInstance("MD5")
                .digest(signed.append("<SYS_EVENT_SALT>").toString().getBytes(StandardCharsets.UTF_8));
        r.fields.put("254", String.format("%032x", new java.math.BigInteger(1, md5)));
        send(device(deviceId), r);
    }

    /** Server TSDUs the device has not acknowledged yet. */
    public int pending(String deviceId) {
        return device(deviceId).pending();
    }

    /** Every message received from clients, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private Device device(String id) {
        return devices.computeIfAbsent(id, Device::new);
    }

    private String nextIdent() {
        return "S" + System.currentTimeMillis() + "-" + idents.incrementAndGet();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = listener.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "SyncServer-conn");
                t.setDaemon(true);
                threads.add(t);
                t.start();
            } catch (IOException e) {
                // listener closed by stop(), or a failed accept
            }
        }
    }

    private void serve(Socket raw) {
        Device d = null;
        OutputStream out = null;
        try {
            raw.setSoTimeout(10000);
            byte[] ntls = new byte[3];
            new DataInputStream(raw.getInputStream()).readFully(ntls);
            if (ntls[0] != 0 || ntls[1] != 1 || ntls[2] != 5) {
                return;
            }
            SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(raw, "localhost", raw.getPort(), true);
            s.setUseClientMode(false);
            s.startHandshake();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
            byte[] first = readFrame(in, s);
            if (first == null || first[0] != 3) {
                return;
            }
            d = device(new String(first, 1, first.length - 1, StandardCharsets.US_ASCII));
            d.attach(out);
            while (running) {
                byte[] f;
                try {
                    f = readFrame(in, s);
                } catch (SocketTimeoutException e) {
                    d.tick();
                    continue;
                }
                if (f == null || f[0] == 2) {
                    break;
                }
                if (f[0] == 1) {
                    for (byte[] tsdu : d.receive(f, 1)) {
                        session(d, tsdu);
                    }
                }
            }
        } catch (IOException e) {
            // connection ends; the device state stays for its next connection
        } finally {
            if (d != null) {
                d.detach(out);
            }
            try {
                raw.close();
            } catch (IOException e) {
                // closed anyway
            }
            sockets.remove(raw);
            threads.remove(Thread.currentThread());
        }
    }

    /** Reads one frame (type byte first); null at end of stream or on a zero length. */
    private static byte[] readFrame(DataInputStream in, Socket s) throws IOException {
        s.setSoTimeout(1000);
        int b0 = in.read();
        if (b0 < 0) {
            return null;
        }
        s.setSoTimeout(30000);
        int len;
        if (b0 == 0xFF) {
            len = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        } else {
            len = (b0 << 8) | in.readUnsignedByte();
        }
        if (len == 0) {
            return null;
        }
        byte[] f = new byte[len];
        in.readFully(f);
        return f;
    }

    /** Session layer: SDATA from the client is handled once per ident. */
    private void session(Device d, byte[] t) {
        if (t.length < 2) {
            return;
        }
        int n = t[1] & 0xFF;
        String ident = new String(t, 2, n, StandardCharsets.US_ASCII);
        int p = 2 + n;
        p += p < t.length ? 1 + (t[p] & 0xFF) : 0;
        if (p >= t.length) {
            return;
        }
        if (t[0] == 1) {
            int end = t.length > p && t[t.length - 1] == 0 ? t.length - 1 : t.length;
            if (d.firstSeen(ident)) {
                handle(d, new String(t, p, end - p, StandardCharsets.UTF_8));
            }
        }
    }

    /** Message layer: one client request. */
    private void handle(Device d, String msg) {
        received.add(msg);
        List<String> lines = Arrays.asList(msg.split("\n"));
        String tag = lines.get(0).equals("[Content]") && lines.size() > 1 ? lines.get(1) : lines.get(0);
        Map<String, String> kv = new LinkedHashMap<>();
        for (String line : lines) {
            if (line.equals("<Record>") || line.equals("<Body>") || line.equals("<Msg>")) {
                break;
            }
            int eq = line.indexOf('=');
            if (eq > 0) {
                kv.putIfAbsent(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        String db = kv.get("ResultDB");
        String rec = kv.get("ResultRec");
        switch (tag) {
            case "[Register]":
                register(d, kv, db, rec);
                break;
            case "<Activation>":
                activate(d, kv, db, rec);
                break;
            case "<DataSet>":
                for (Store.Rec r : Store.parse(lines, 0)) {
                    if (needsSubject(r)) {
                        Store.Rec no = status(db, rec, "2", "1");
                        no.fields.put("4", "Required fields are missing: [Subject]");
                        no.fields.put("6", now());
                        send(d, no);
                        continue;
                    }
                    saved(d, db, rec, store.apply(r.table, r), r.op);
                }
                break;
            case "<CreateAttachment>":
                createAttachment(d, lines, kv, db, rec);
                break;
            case "<Find>":
                find(d, lines, kv, db, rec);
                break;
            case "<Search>":
                query(d, lines, kv, db, rec);
                break;
            case "<ReportUsage>":
                send(d, status(db, rec, "2", "0"));
                break;
            case "<Run>":
                long mark = store.clock();
                sendData(d, store.changedSince("1".equals(kv.get("FullUpdate")) ? -1 : d.syncMark));
                d.syncMark = mark;
                send(d, status(db, rec, "2", "0"));
                break;
            case "[UNREGISTER]":
                tokens.remove(String.valueOf(kv.get("SF_TOKEN")));
                break;
            default:
                // [DeviceLog], <Mark>, <Forget>, [Update]: kept in received() only
                break;
        }
    }

    private void register(Device d, Map<String, String> kv, String db, String rec) {
        String user = kv.get("SF_USERNAME");
        Store.Rec r;
        if (store.checkPassword(user, kv.get("SF_PLAIN_PASSWORD")) == null) {
            r = status(db, rec, "2", "1");
            r.fields.put("4", "Invalid username or password.");
        } else {
            String token = hex();
            tokens.put(token, user);
            r = status(db, rec, "2", "0");
            r.fields.put("token", token);
            r.fields.put("secret", hex());
            r.fields.put("login", web.url("/login"));
            r.fields.put("page", "/home");
        }
        send(d, r);
    }

    /** Activation: in progress, schema with SCVersion last, SSConfig, data, complete. */
    private void activate(Device d, Map<String, String> kv, String db, String rec) {
        String user = tokens.get(String.valueOf(kv.get("Token")));
        if (user == null) {
            Store.Rec r = status(db, rec, "2", "1");
            r.fields.put("4", "Unknown or expired token, register again.");
            send(d, r);
            return;
        }
        send(d, status(db, rec, "3", "0"));
        List<Store.Rec> schema = new ArrayList<>();
        List<Store.Rec> config = new ArrayList<>();
        for (Store.Rec r : store.schema()) {
            (r.table.equals("SSConfig") ? config : schema).add(r);
        }
        Store.Rec v = new Store.Rec("SCVersion", "Add", "1");
        v.fields.put("version", "1");
        v.fields.put("id", store.userId(user));
        v.fields.put("name", user);
        v.fields.put("default", "1");
        schema.add(v);
        send(d, schema.toArray(new Store.Rec[0]));
        if (!config.isEmpty()) {
            send(d, config.toArray(new Store.Rec[0]));
        }
        long mark = store.clock();
        sendData(d, store.changedSince(-1));
        d.syncMark = mark;
        send(d, status(db, rec, "2", "0"));
    }

    private void createAttachment(Device d, List<String> lines, Map<String, String> kv, String db, String rec) {
        Store.Rec a = new Store.Rec("SFAttachment", "Add", "");
        for (String k : new String[] {"Name", "Description", "ParentId", "OwnerId", "IsPrivate", "ContentType"}) {
            if (kv.containsKey(k)) {
                a.fields.put(k, kv.get(k));
            }
        }
        int from = lines.indexOf("<Body>");
        int to = lines.indexOf("</Body>");
        if (from >= 0 && to > from) {
            String body = String.join("", lines.subList(from + 1, to));
            a.fields.put("Body", body);
            a.fields.put("BodyLength", String.valueOf(Base64.getMimeDecoder().decode(body).length));
        }
        saved(d, db, rec, store.apply("SFAttachment", a), "Add");
    }

    /** The server's own rule: a case must keep a subject (an Add must carry one, an Update may not blank it). */
    private static boolean needsSubject(Store.Rec r) {
        String subject = r.fields.get("Subject");
        return "SFCase".equals(r.table) && !"Delete".equals(r.op)
                && ("Add".equals(r.op) ? subject == null || subject.isEmpty() : "".equals(subject));
    }

    /** The reply to an edit: the permanent id for an Add, or a failure. */
    private void saved(Device d, String db, String rec, Store.Rec stored, String op) {
        Store.Rec r;
        if (stored == null) {
            r = status(db, rec, "2", "1");
            r.fields.put("4", "The record or its object does not exist.");
        } else {
            r = status(db, rec, "2", "0");
            if ("Add".equals(op)) {
                r.fields.put("5", stored.id);
            }
            r.fields.put("6", now());
        }
        send(d, r);
    }

    /** Find {term*} IN ALL FIELDS RETURNING Obj,Obj (Id where F=v) LIMIT n. */
    private void find(Device d, List<String> lines, Map<String, String> kv, String db, String rec) {
        // The SOSL term is not matched as SOSL matches it. Here it is found anywhere inside any
        // field value, case-insensitively, whereas SOSL's trailing * matches words that begin with
        // the term. IN ALL FIELDS is never read. An object's where is used only when it holds a
        // single Field=value, and any other where puts no filter on that object.
        String sosl = "";
        for (String line : lines) {
            if (line.regionMatches(true, 0, "Find {", 0, 6)) {
                sosl = line;
            }
        }
        int close = sosl.indexOf("*}");
        String term = close > 6 ? unescape(sosl.substring(6, close)) : "";
        String rest = sosl.replaceFirst("(?i).*RETURNING ", "");
        int limit = 100;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i) LIMIT (\\d+)\\s*$").matcher(rest);
        if (m.find()) {
            limit = Integer.parseInt(m.group(1));
            rest = rest.substring(0, m.start());
        }
        Map<String, String> objects = new LinkedHashMap<>();
        for (String item : rest.split(",(?![^(]*\\))")) {
            int paren = item.indexOf('(');
            String name = (paren < 0 ? item : item.substring(0, paren)).trim();
            String where = paren < 0 ? null : item.replaceFirst("(?i).*\\bwhere\\b", "").replace(")", "").trim();
            objects.put(name, where == null || !where.contains("=") ? null : where);
        }
        sendResults(d, kv, db, rec, store.search(term, objects, limit));
    }

    /** SELECT * FROM Obj WHERE Field='value' [AND NameField LIKE '%term%'], at most MaxRecords. */
    private void query(Device d, List<String> lines, Map<String, String> kv, String db, String rec) {
        // Only the one SOQL form that the SOQL pattern matches is run, and SELECT * is accepted
        // here although SOQL itself rejects it. A request with no matching line still gets a
        // success status with no records. If several lines match, the last one decides the
        // results.
        List<Store.Rec> found = new ArrayList<>();
        for (String line : lines) {
            java.util.regex.Matcher m = SOQL.matcher(line);
            if (m.matches()) {
                String value = unescape(m.group(3));
                String term = m.group(5) == null ? null : unescape(m.group(5));
                int limit = Integer.parseInt(kv.getOrDefault("MaxRecords", "100"));
                found = store.query(m.group(1), m.group(2) + "=" + value, m.group(4), term, limit);
            }
        }
        sendResults(d, kv, db, rec, found);
    }

    /** The records into the result table the request names (Table), then the request's status. */
    private void sendResults(Device d, Map<String, String> kv, String db, String rec, List<Store.Rec> found) {
        List<Store.Rec> out = new ArrayList<>();
        for (Store.Rec r : found) {
            Store.Rec c = new Store.Rec(kv.getOrDefault("Table", "SDSearch-" + rec), "Add", r.id);
            c.fields.putAll(r.fields);
            out.add(c);
        }
        out.add(status(db, rec, "2", "0"));
        send(d, out.toArray(new Store.Rec[0]));
    }

    /** Sends data records in TSDUs of about DATA_CHUNK characters. */
    private void sendData(Device d, List<Store.Rec> recs) {
        List<Store.Rec> chunk = new ArrayList<>();
        int size = 0;
        for (Store.Rec r : recs) {
            chunk.add(r);
            for (Map.Entry<String, String> e : r.fields.entrySet()) {
                size += e.getKey().length() + e.getValue().length() + 2;
            }
            if (size > DATA_CHUNK) {
                send(d, chunk.toArray(new Store.Rec[0]));
                chunk.clear();
                size = 0;
            }
        }
        if (!chunk.isEmpty()) {
            send(d, chunk.toArray(new Store.Rec[0]));
        }
    }

    private void send(Device d, Store.Rec... recs) {
        d.queue(nextIdent(), "[Content]\n" + Store.format(Arrays.asList(recs)));
    }

    /** Undoes the client's backslash escapes of a search term or value (a\'b is a'b). */
    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    private static Store.Rec status(String table, String id, String status, String result) {
        Store.Rec r = new Store.Rec(table, "Update", id);
        r.fields.put("2", status);
        r.fields.put("3", result);
        return r;
    }

    private String hex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** Usage: SyncServer PORT DATAFILE [KEYSTORE] (keystore default: property stubserver.keystore or target/stubserver.p12). */
    public static void main(String[] args) throws Exception {
        String keyStore = args.length > 2 ? args[2] : System.getProperty("stubserver.keystore", "target/stubserver.p12");
        SyncServer server = new SyncServer(new File(args[1]), new File(keyStore));
        int port = server.start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("sync server stand-in on 127.0.0.1:" + port);
    }
}
