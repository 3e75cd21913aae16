/*
 * Accepting the EULA must store the acceptance, open the sign-in screen and register exactly one
 * device with host.server within three seconds. Launching EulaActivity a second time must go
 * straight to sign-in.
 */
package com.salesforce.crm.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.salesforce.crm.R;

import host.HostTest;

import org.junit.Test;

public class EulaTest extends HostTest {
    @Test
    public void acceptingTheEulaLeadsToSignInAndASecondStartSkipsIt() throws Exception {
        host.launch(EulaActivity.class);
        assertTrue(host.top() instanceof EulaActivity);
        assertTrue(host.screen(), host.screen().contains("Accept"));

        host.tap("Accept");
        assertTrue(new EulaManager(host.app).hasAccepted());
        assertTrue(host.top() instanceof ActivationActivity);
        assertNotNull(host.top().findViewById(R.id.activation_activate_button));
        host.waitFor(3000);
        assertEquals(1, host.server.deviceIds().size());

        host.launch(EulaActivity.class);
        assertTrue(host.top() instanceof ActivationActivity);
        // With no Accept text on the screen, the EULA was skipped rather than merely covered.
        assertTrue(host.screen(), !host.screen().contains("Accept"));
    }
}
