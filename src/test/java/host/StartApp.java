package host;

import com.salesforce.crm.activation.EulaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import stubserver.Store;

/**
 * The app's start (README): starts the stand-in sync server, then EulaActivity as the launcher does,
 * and walks the steps of the file named by -Dsteps, one a line:
 * type ID TEXT | tap ID-OR-TEXT | menu ID | back | wait [SECONDS] | shot NAME
 * | typein TEXT (into the focused field) | submit (its keyboard action) | pick LABEL (a drop-down entry) | scroll (lists to their end)
 * | key NAME (SEARCH, ENTER...) | call NUMBER MINUTES_AGO (into the phone's call log) | phonecall NUMBER (a call made now)
 * | server TABLE FIELD=VALUE... (a new record in the stand-in server's store only).
 * After each step it prints the screen shown and writes its PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        try {
            host.launch(EulaActivity.class);
            show(host, 0, "start");
            String steps = System.getProperty("steps");
            List<String> lines = steps == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(steps));
            int n = 0;
            for (String line : lines) {
                String[] w = line.trim().split("\\s+", 2);
                String arg = w.length > 1 ? w[1] : "";
                switch (w[0]) {
                    case "": case "#": continue;
                    case "type": String[] a = arg.split("\\s+", 2); host.type(a[0], a.length > 1 ? a[1] : ""); break;
                    case "tap": host.tap(arg); break;
                    case "menu": host.menu(arg); break;
                    case "back": host.back(); break;
                    case "wait": host.waitQuiet(arg.isEmpty() ? 120000 : Long.parseLong(arg) * 1000); break;
                    case "shot": host.shot(arg); break;
                    case "key": host.key(arg); break;
                    case "typein": host.typeFocused(arg); break;
                    case "pick": host.pick(arg); break;
                    case "submit": host.submit(); break;
                    case "scroll": host.scroll(); break;
                    case "call": String[] c = arg.split("\\s+"); host.call(c[0], Integer.parseInt(c[1])); break;
                    case "phonecall": host.phoneCall(arg); break;
                    case "server": serverRecord(host, arg); break;
                    default: throw new IllegalArgumentException("unknown step: " + line);
                }
                show(host, ++n, line.trim());
            }
        } finally {
            host.stop();
        }
    }

    /** A record that another user saves on the server: the device has it only once it syncs or searches the server. */
    private static void serverRecord(AndroidHost host, String arg) {
        String[] w = arg.split("\\s+(?=\\w+=)");
        Store.Rec r = new Store.Rec(w[0], "Add", "");
        for (int i = 1; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            r.fields.put(kv[0], kv[1]);
        }
        host.server.store().apply(w[0], r);
    }

    private static void show(AndroidHost host, int n, String step) throws Exception {
        System.out.println("== " + n + ": " + step + "  -> " + host.shot("step-" + n) + "\n" + host.screen());
    }
}
