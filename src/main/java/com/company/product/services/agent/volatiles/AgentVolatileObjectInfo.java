/*
 * Records the connection details for one agent host as a volatile object entry: host name, user
 * name, password, key bytes, fingerprint bytes and whether the host runs Windows, built through
 * chained setters.
 */
package com.company.product.services.agent.volatiles;

import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import lombok.Getter;

@Getter
public class AgentVolatileObjectInfo extends AbstractVolatileObjectInfo {
    private String host;
    private String username;
    private String password;
    /**
     * setKey and setFingerprint keep the caller's array itself, not a copy, so later changes to
     * that array show through the getters.
     */
    private byte[] key;
    private byte[] fingerprint;
    private boolean isWindows;

    public AgentVolatileObjectInfo() {
    }

    public String getHost() {
        return this.host;
    }

    public AgentVolatileObjectInfo setHost(final String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return this.username;
    }

    public AgentVolatileObjectInfo setUsername(final String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return this.password;
    }

    public AgentVolatileObjectInfo setPassword(final String password) {
        this.password = password;
        return this;
    }

    public byte[] getKey() {
        return this.key;
    }

    public AgentVolatileObjectInfo setKey(final byte[] key) {
        this.key = key;
        return this;
    }

    public byte[] getFingerprint() {
        return this.fingerprint;
    }

    public AgentVolatileObjectInfo setFingerprint(final byte[] fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }

    public boolean isWindows() {
        return this.isWindows;
    }

    /**
     * Sets the field named isWindows; its getter is isWindows(), which follows the Java bean
     * naming for a boolean.
     */
    public AgentVolatileObjectInfo setWindows(final boolean isWindows) {
        this.isWindows = isWindows;
        return this;
    }
}
