/*
 * Holds the username, password, source host, tenant uuid and stUuid sent when connecting to a
 * remote tenant. Every setter returns this, so the request is built by chaining.
 */
package com.company.product.services.multitenancy.core.call;

/**
 * All fields start null. Nothing in this class checks that they are set before the request is
 * used.
 */
public class ConnectToRemoteTenantRequest {
    private String username;
    private String password;
    private String sourceHost;
    private String tenantUuid;
    private String stUuid;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public String getStUuid() {
        return stUuid;
    }

    public ConnectToRemoteTenantRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public ConnectToRemoteTenantRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public ConnectToRemoteTenantRequest setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
        return this;
    }

    public ConnectToRemoteTenantRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public ConnectToRemoteTenantRequest setStUuid(String stUuid) {
        this.stUuid = stUuid;
        return this;
    }
}
