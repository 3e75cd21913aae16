package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.transport.TcpTransport;
import com.salesforce.crm.transport.TransportConfig;
import com.salesforce.mobile.analytics.AbstractAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * Drives the stand-in sync server with the app's own transport classes (TcpTransport, Transport,
 * Session) on a plain JVM: a [Register] with a wrong and then a right password.
 */
public class SyncServerTest {

    @Test
    public void registerWithBadAndGoodPassword() throws Exception {
        File build = new File(System.getProperty("build.dir", "target"));
        SyncServer server = new SyncServer(new File("stubs/sync-data.txt"), new File(build, "stubserver.p12"));
        int port = server.start(0);

        // What Android gives the app: a trust store knowing the server, a host name check.
        SSLContext oldContext = SSLContext.getDefault();
        HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(build, "stubserver-trust.p12"))) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                for (List<?> san : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames()) {
                    if (host.equals(san.get(1))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        });
        // The app's Application sets the analytics engine that TcpTransport.sendMessage tags.
        Field analytics = CrmMobileApp.class.getDeclaredField("analytics");
        analytics.setAccessible(true);
        Object oldAnalytics = analytics.get(null);
        analytics.set(null, new AbstractAnalytics() {
            @Override public void resume() { }
            @Override public void end() { }
            @Override public void tagEvent(String eventLabel) { }
        });

        File queueDir = Files.createTempDirectory("session_queue").toFile();
        String deviceId = UUID.randomUUID().toString();
        TcpTransport transport = new TcpTransport(
                new TransportConfig(queueDir, "localhost:" + port, deviceId, "4.4.0"), null, () -> true);
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        try {
            transport.start((ident, data, length) -> {
                replies.add(new String(data.readAllBytes(), StandardCharsets.UTF_8));
                return true;
            });
            transport.sendMessage("D1-001", register("alice@example.com", "wrong", "R1"), "Register");
            String bad = replies.poll(60, TimeUnit.SECONDS);
            assertNotNull("no reply to the bad password", bad);
            assertTrue(bad, bad.startsWith("[Content]\n<DBUpdate>\nDBName=RegisterUser\n<Record>\nOp=Update\n1=R1\n"));
            assertTrue(bad, bad.contains("\n3=1\n4=Invalid username or password.\n"));

            transport.sendMessage("D1-002", register("alice@example.com", "test1234", "R2"), "Register");
            String good = replies.poll(60, TimeUnit.SECONDS);
            assertNotNull("no reply to the good password", good);
            assertTrue(good, good.contains("\n1=R2\n2=2\n3=0\ntoken="));
            assertTrue(good, good.matches("(?s).*\nlogin=http://localhost:\\d+/login\n.*"));
            assertEquals(2, server.received().size());
            assertTrue(server.deviceIds().contains(deviceId));
        } finally {
            transport.stop();
            server.stop();
            analytics.set(null, oldAnalytics);
            SSLContext.setDefault(oldContext);
            HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
        }
    }

    private static String register(String user, String password, String resultRec) {
        return "[Register]\nSF_USERNAME=" + user + "\nSF_PLAIN_PASSWORD=" + password
                + "\nCLIENT_VERSION=4.4.0\nCLIENT_BUILD=1\nResultDB=RegisterUser\nResultRec=" + resultRec + "\nOpts=0\n";
    }
}
