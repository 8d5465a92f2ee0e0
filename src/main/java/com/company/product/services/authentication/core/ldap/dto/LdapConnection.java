/*
 * Wraps an open JNDI LDAP context with the domain, username and server URL it was opened for, and
 * implements AutoCloseable so a try-with-resources block releases the context when it ends.
 */
package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.ldap.LdapContext;

public class LdapConnection implements AutoCloseable {
    private final String domainName;
    private final String username;
    private final String serverUrl;
    private final LdapContext context;

    /**
     * A null context makes this a no-op, and any Throwable from closing is swallowed, so close
     * never throws and never hides an exception raised in the block it ends.
     */
    @Override
    public void close() {
        if (context != null) {
            try {
                context.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public String getDomainName() {
        return domainName;
    }

    public String getUsername() {
        return username;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public LdapContext getContext() {
        return context;
    }

    public LdapConnection(String domainName, String username, String serverUrl, LdapContext context) {
        this.domainName = domainName;
        this.username = username;
        this.serverUrl = serverUrl;
        this.context = context;
    }
}
