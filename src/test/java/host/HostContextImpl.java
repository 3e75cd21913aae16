package host;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the intents of startService apart from those of bindService (Robolectric lists both as
 * started), so that the host hands only started ones to the service's onStartCommand, as Android does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    static final ConcurrentLinkedQueue<Intent> STARTED = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        STARTED.add(service);
        return super.startService(service);
    }
}
