/*
 * Routes each OAuth read to one of two sources chosen afresh per call: the activation status while
 * the status is RegistrationInProgress, CreatingPasscode or Unauthenticated, otherwise the local
 * settings. Because the choice is remade each call, a token and secret read in separate calls can
 * come from different sources if the status changes between them.
 */
package com.salesforce.crm.datastore;

import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activation.IActivationStatus;
import com.salesforce.crm.util.AXMLog;

import java.util.logging.Logger;

/**
 * Reads OAuth info from ActivationStatus or LocalSettings, depending on
 * the current activation status.
 */
public class OAuthSettings implements ReadOAuthInfo {
    private static final Logger logger = AXMLog.getLogger(OAuthSettings.class);

    private final ActivationStatus as;
    private final LocalSettings ls;

    /**
     * Uses the context-wide activation status and the manager's local settings.
     */
    public OAuthSettings(DatabaseManager mgr) {
        this(ActivationStatus.getInstance(mgr.getContext()), mgr.getLocalSettings());
    }

    public OAuthSettings(ActivationStatus as, LocalSettings ls) {
        this.as = as;
        this.ls = ls;
    }

    private ReadOAuthInfo src() {
        IActivationStatus.Status status = as.getStatus();
        ReadOAuthInfo source;
        if (status == IActivationStatus.Status.RegistrationInProgress || status == IActivationStatus.Status.CreatingPasscode || status == IActivationStatus.Status.Unauthenticated) {
            source = as;
        } else {
            source = ls;
        }

        logger.fine("OAuthSettings.src() status=" + status + " using src " + source.getClass().getCanonicalName());
        return source;
    }

    @Override
    public String getOAuthToken() {
        return src().getOAuthToken();
    }

    @Override
    public String getOAuthSecret() {
        return src().getOAuthSecret();
    }

    @Override
    public String getOAuthLogin(boolean barfIfNull) {
        // barfIfNull is passed through, so null handling is whatever the chosen source does.
        return src().getOAuthLogin(barfIfNull);
    }

    @Override
    public String getOAuthPage() {
        return src().getOAuthPage();
    }
}
