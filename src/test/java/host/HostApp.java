package host;

import com.salesforce.crm.CrmMobileApp;
import com.salesforce.crm.activation.ActivationStatus;

import java.lang.reflect.Field;

/**
 * The app as a new install in a new process starts it. Robolectric keeps the classes loaded between
 * tests, so the app's singleton that caches the last test's app (its activation state, its lock
 * timeout listener) is dropped before onCreate, where the app's PasscodeManager takes its own.
 */
public class HostApp extends CrmMobileApp {
    @Override
    public void onCreate() {
        try {
            Field f = ActivationStatus.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
