package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.salesforce.crm.udas.TransportService;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubserver.SyncServer;

/**
 * The host's part: what Android does for the app and Robolectric does not. Started services reach
 * the one real TransportService, bindService hands out its binder, started activities are created
 * and stacked (results go back to the starter), the main looper runs while the service's threads
 * work, and the stand-in sync server's certificate is trusted. The README start and the tests share it.
 */
public class AndroidHost {
    public static final File BUILD_DIR = new File(System.getProperty("build.dir", "target"));

    public static final String PASSCODE = "1234";

    public final Application app = RuntimeEnvironment.getApplication();
    public final SyncServer server;
    public final TransportService service;
    /** Intents that no activity of the app takes (a browser, a mail app...), as Android would hand them on. */
    public final List<Intent> outside = new ArrayList<>();
    private final LinkedList<Entry> stack = new LinkedList<>();
    private int startId;

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /** Starts the stand-in server on a free localhost port and points the app's server setting at it. */
    public AndroidHost() throws Exception {
        HostContextImpl.STARTED.clear();
        // the device's shared storage is mounted, as on a phone (web view downloads go there)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        trustServer();
        server = new SyncServer(new File("stubs/sync-data.txt"), new File(BUILD_DIR, "stubserver.p12"));
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(TransportService.PREFS_SERVER_KEY, "localhost:" + port).commit();
        service = Robolectric.setupService(TransportService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransportService.class), service.onBind(null));
    }

    private static void trustServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(BUILD_DIR, "stubserver-trust.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
    }

    public void stop() {
        for (Entry e : stack) {
            e.controller.pause().stop().destroy();
        }
        stack.clear();
        service.onDestroy();
        server.stop();
    }

    /** Starts an activity the way the launcher does. */
    public Activity launch(Class<? extends Activity> cls) {
        startActivity(new Intent(app, cls).setAction(Intent.ACTION_MAIN), -1);
        pump();
        return top();
    }

    /** Hands the app an intent from another app (a link, a shared file), as Android starts the activity that takes it. */
    public Activity open(Intent intent) {
        startActivity(intent, -1);
        pump();
        return top();
    }

    /** Walks a new app from the launcher through the EULA, sign-in, passcode creation and activation to the home screen. */
    public Activity activate() throws InterruptedException {
        launch(com.salesforce.crm.activation.EulaActivity.class);
        tap("Accept");
        type("activate_username", "alice@example.com");
        type("activate_password", "test1234");
        tap("activation_activate_button");
        waitQuiet(60000);
        for (int i = 0; i < 2; i++) {
            enterPasscode(PASSCODE);
        }
        waitQuiet(120000);
        return top();
    }

    public void enterPasscode(String code) {
        type("passcode_text", code);
        tap("passcode_enter_button");
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.getFirst().controller.get();
    }

    /** Runs the main looper and hands on started services, started and finished activities until none is left. */
    public void pump() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent s; (s = HostContextImpl.STARTED.poll()) != null; busy = true) {
                if (TransportService.class.getName().equals(s.getComponent().getClassName())) {
                    service.onStartCommand(s, 0, ++startId);
                }
            }
            Activity top = top();
            for (IntentForResult r; (r = top == null ? nextStarted() : shadowOf(top).getNextStartedActivityForResult()) != null; busy = true) {
                startActivity(r.intent, r.requestCode);
            }
            busy |= removeFinished();
        }
    }

    private IntentForResult nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : new IntentForResult(i, -1);
    }

    private void startActivity(Intent intent, int requestCode) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
            outside.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
            if (!stack.isEmpty()) {
                stack.getFirst().controller.pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.addFirst(new Entry(c, requestCode));
            c.setup();
            if (stack.size() > 1) {
                stack.get(1).controller.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys finished activities; the one that comes to the top gets the result it asked for and resumes. */
    private boolean removeFinished() {
        boolean removed = false;
        for (int i = 0; i < stack.size(); i++) {
            Entry e = stack.get(i);
            if (!e.controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == 0;
            stack.remove(i--);
            removed = true;
            e.controller.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                Activity below = stack.getFirst().controller.get();
                if (e.requestCode >= 0) {
                    shadowOf(below).callOnActivityResult(e.requestCode,
                            shadowOf(e.controller.get()).getResultCode(), shadowOf(e.controller.get()).getResultIntent());
                }
                stack.getFirst().controller.restart().resume();
            }
        }
        return removed;
    }

    /** Fires the alarms the app has set (e.g. the sync poll): their PendingIntents are sent, as Android does when they are due. */
    public void fireAlarms() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            a.operation.send();
        }
        pump();
    }

    /** Lets the app, its threads and the server work for the given time, the app's clock moving on with it. */
    public void waitFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            pump();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        pump();
    }

    /** Lets the app work until the screen shows the given text, at most the given time; returns the screen. */
    public String waitForText(String text, long maxMillis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + maxMillis; !screen().contains(text) && System.currentTimeMillis() < end; ) {
            waitFor(250);
        }
        return screen();
    }

    /** Waits until the app and the server have been quiet for two seconds, at most the given time. */
    public void waitQuiet(long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        String last = "";
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 2000
                && System.currentTimeMillis() < end; ) {
            waitFor(500);
            String now = traffic();
            if (!now.equals(last) || now.contains("+")) {
                quietSince = System.currentTimeMillis();
            }
            last = now;
        }
    }

    /** How many messages the server got, and "+" for each device with replies not yet acknowledged. */
    private String traffic() {
        StringBuilder sb = new StringBuilder().append(server.received().size());
        for (String d : server.deviceIds()) {
            sb.append(server.pending(d) > 0 ? "+" : "");
        }
        return sb.toString();
    }

    /** The views a person sees: the top activity's window and the dialogs shown over it. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    public View find(String idNameOrText) {
        int id = app.getResources().getIdentifier(idNameOrText, "id", app.getPackageName());
        List<View> roots = windows();
        for (int r = roots.size() - 1; r >= 0; r--) {
            View v = id != 0 ? roots.get(r).findViewById(id) : null;
            if (v == null) {
                v = first(roots.get(r), x -> x instanceof TextView && idNameOrText.contentEquals(((TextView) x).getText()));
            }
            if (v != null && v.isShown()) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view shown with id or text " + idNameOrText + "\n" + screen());
    }

    /** The first view at or below v, depth first, that is shown and matches. */
    static View first(View v, Predicate<View> match) {
        if (v.isShown() && match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), match);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps a view; a row of a list is tapped as the list's item. */
    public void tap(String idNameOrText) {
        View v;
        try {
            v = find(idNameOrText);
        } catch (IllegalArgumentException e) {
            // else a link of the page of a shown web view (HostWebView)
            if (!HostWebView.tapLink(windows(), idNameOrText)) {
                throw e;
            }
            pump();
            return;
        }
        // a clickable view (a button, also one inside a row) takes the tap itself, as on a device
        for (View row = v; !v.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                pump();
                return;
            }
        }
        if (v.isEnabled()) {
            v.performClick();
        }
        pump();
    }

    public void type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        pump();
    }

    /** Types into the field that has the focus, else the first text field shown (e.g. a search box opened in the action bar), as the keyboard does. */
    public void typeFocused(String text) {
        List<View> roots = windows();
        View f = roots.get(roots.size() - 1).findFocus();
        TextView t = f instanceof android.widget.EditText ? (TextView) f : (TextView) first(roots.get(roots.size() - 1), x -> x instanceof android.widget.EditText);
        t.requestFocus();
        t.setText(text);
        typedIn = t;
        pump();
    }

    private TextView typedIn;

    /** Presses the keyboard's action key (Search, Go, Done) for the field last typed in with typeFocused. */
    public void submit() {
        typedIn.onEditorAction(typedIn.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        pump();
    }

    /** Chooses the entry with this label in a shown drop-down (a Spinner, e.g. the action bar's list of list views). */
    public void pick(String label) {
        for (View root : windows()) {
            android.widget.Spinner s = findSpinner(root, label);
            if (s != null) {
                for (int i = 0; i < s.getCount(); i++) {
                    if (label.equals(String.valueOf(s.getItemAtPosition(i)))) {
                        s.setSelection(i);
                        pump();
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no drop-down shown with an entry " + label + "\n" + screen());
    }

    private static android.widget.Spinner findSpinner(View v, String label) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof android.widget.Spinner) {
            android.widget.Spinner s = (android.widget.Spinner) v;
            for (int i = 0; i < s.getCount(); i++) {
                if (label.equals(String.valueOf(s.getItemAtPosition(i)))) {
                    return s;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.Spinner f = findSpinner(((ViewGroup) v).getChildAt(i), label);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Scrolls each shown list to its end, as a finger does, so its last rows are laid out. */
    public void scroll() {
        for (View root : windows()) {
            scroll(root);
        }
        pump();
    }

    private static void scroll(View v) {
        if (v instanceof android.widget.ListView && v.isShown()) {
            android.widget.ListView l = (android.widget.ListView) v;
            l.setSelection(l.getCount() - 1);
            l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
            l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scroll(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    public void menu(String idName) {
        shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        pump();
    }

    /** Turns the device: the top activity is made anew from its saved state, as on a configuration change. */
    public void rotate() {
        stack.getFirst().controller.recreate();
        pump();
    }

    /** The system kills the app's process behind it: the top activity is made anew from its saved state only. */
    public void restoreAfterKill() {
        Entry top = stack.removeFirst();
        Bundle saved = new Bundle();
        top.controller.pause().saveInstanceState(saved).stop().destroy();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(top.controller.get().getClass(), top.controller.getIntent());
        stack.addFirst(new Entry(c, top.requestCode));
        c.setup(saved);
        pump();
    }

    public void back() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                shown.get(i).cancel();
                pump();
                return;
            }
        }
        top().onBackPressed();
        pump();
    }

    /** Presses and releases a key (KEYCODE_ name without the prefix, e.g. SEARCH, ENTER) on the top window. */
    public void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        View decor = top().getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // SDK 35's window tracks no SEARCH down: the up of this whole press comes tracked
        decor.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, code), KeyEvent.FLAG_TRACKING));
        pump();
    }

    /** Makes the device a phone: telephony, and a call log (HostCallLog) on the content resolver. */
    public void phone() {
        if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            Robolectric.setupContentProvider(HostCallLog.class, CallLog.AUTHORITY);
        }
    }

    /** Puts an outgoing call of a minute, made minutesAgo, into the phone's call log. */
    public void call(String number, int minutesAgo) {
        phone();
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000L);
        v.put(CallLog.Calls.DURATION, 60);
        v.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        pump();
    }

    /** A call made now, as the phone makes it: its screen covers the top activity, the phone state goes off-hook, the call enters the call log, the state goes idle and the activity comes back. */
    public void phoneCall(String number) {
        phone();
        ActivityController<? extends Activity> c = stack.getFirst().controller;
        c.pause();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        pump();
        call(number, 0);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        c.resume();
        pump();
    }

    /** What the screen shows: the top activity and its visible texts. */
    public String screen() {
        StringBuilder sb = new StringBuilder("[" + (top() == null ? "no activity" : top().getClass().getName()) + "]");
        for (View root : windows()) {
            texts(root, sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof android.webkit.WebView) {
            sb.append("\n  ").append(((HostWebView) org.robolectric.shadow.api.Shadow.extract(v)).text().replace("\n", "\n  "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Writes a PNG of each window shown to target/screens/name.png. */
    public File shot(String name) throws Exception {
        File dir = new File(BUILD_DIR, "screens");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        List<View> roots = windows();
        View first = roots.get(0);
        Bitmap b = Bitmap.createBitmap(Math.max(first.getWidth(), 1), Math.max(first.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (View root : roots) {
            c.save();
            c.translate((first.getWidth() - root.getWidth()) / 2f, (first.getHeight() - root.getHeight()) / 2f);
            root.draw(c);
            c.restore();
        }
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
