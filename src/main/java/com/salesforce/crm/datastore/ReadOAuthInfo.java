/*
 * Read-only accessors for stored OAuth secret, login, token and page values.
 */
package com.salesforce.crm.datastore;

public interface ReadOAuthInfo {

    public abstract String getOAuthSecret();

    public abstract String getOAuthLogin(boolean stripDomain);

    public abstract String getOAuthToken();

    public abstract String getOAuthPage();
}
