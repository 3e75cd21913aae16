package host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app from its start: each test gets a new install, the stand-in server and the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AndroidHost host;

    @Before
    public void startHost() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }
}
