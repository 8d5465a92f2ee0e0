/*
 * Host, port, target OS and login are fixed at construction, while retry count and timeouts have
 * defaults and chained setters. connectToSsh reads all of them, and its readTimeout becomes the
 * service's fallback limit for commands without their own.
 */
package com.company.product.services.deploy.ssh.dto;

import com.company.product.services.deploy.core.dto.EntranceCredentials;

/**
 * Where and how to open an SSH connection. Timeouts are in milliseconds; 0 means none.
 */
public class SshConnectionInfo {

    public enum TARGET_OS {
        UBUNTU
    }

    /**
     * 30,000 ms, that is 30 seconds, for connecting.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
    /**
     * 3,600,000 ms, one hour, that a command may run.
     */
    public static final int DEFAULT_READ_TIMEOUT = 60 * 60 * 1000;
    /**
     * Attempts in all, not repeats after the first: 3 means at most three connects.
     */
    public static final int DEFAULT_RETRY_COUNT = 3;

    private final String host;
    /**
     * May be null; connectToSsh then uses port 22.
     */
    private final Integer port;
    private final TARGET_OS targetOs;
    private final EntranceCredentials credentials;
    private int retryCount = DEFAULT_RETRY_COUNT;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int readTimeout = DEFAULT_READ_TIMEOUT;

    public SshConnectionInfo(String host, Integer port, TARGET_OS targetOs, EntranceCredentials credentials) {
        this.host = host;
        this.port = port;
        this.targetOs = targetOs;
        this.credentials = credentials;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public TARGET_OS getTargetOs() {
        return targetOs;
    }

    public EntranceCredentials getCredentials() {
        return credentials;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public SshConnectionInfo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public SshConnectionInfo setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public SshConnectionInfo setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    @Override
    public String toString() {
        return "SshConnectionInfo{host=" + host + ", port=" + port + ", credentials=" + credentials + '}';
    }
}
