/*
 * Carries a vCenter's address, port and account as one immutable value, filled in full by the
 * constructor and read through getters.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

/**
 * Address and account of a vCenter behind a vCloud Director, as a connection needs them.
 */
public class VirtualCenterHostInfo {

    private final String host;
    private final Integer port;
    private final String username;
    private final String password;

    /**
     * Stores the values as given, with no checks; port is boxed and may be null.
     */
    public VirtualCenterHostInfo(String host, Integer port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
