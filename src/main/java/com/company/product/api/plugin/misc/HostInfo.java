/*
 * An endpoint given by name, address, optional port and credentials, set once and read through
 * getters.
 */
package com.company.product.api.plugin.misc;

import lombok.Getter;

/**
 * A host reached by name or address with optional port and credentials.
 */
@Getter
public class HostInfo implements EndpointInfo {

    private final String name;
    private final String host;
    private final Integer port;
    private final String username;
    private final String password;

    /**
     * Stores each value as given; port, username and password may be null.
     */
    public HostInfo(String name, String host, Integer port, String username, String password) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }
}
