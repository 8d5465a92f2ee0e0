/*
 * Holds the settings for a discovery item: name, type, host, credentials, port and a flag about
 * HTTPS listener setup. Each setter stores its value and returns this so calls chain, and nothing
 * checks or defaults any field. UpdateHypervDiscoveryItemRequest extends this class, and because
 * these setters return the base type, a chain on the subclass must call its own setters before
 * these.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

public class CreateHypervDiscoveryItemRequest {
    private String name;
    private HypervDiscoveryItem.TYPE type;
    private String host;
    private String username;
    private String password;
    /**
     * The port and the flag use wrapper types, so an unset field reads as null rather than 0 or
     * false, and callers that unbox them must handle null.
     */
    private Integer port;
    private Boolean skipHttpsListenerConfig;

    public String getName() {
        return name;
    }

    public CreateHypervDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public HypervDiscoveryItem.TYPE getType() {
        return type;
    }

    public CreateHypervDiscoveryItemRequest setType(HypervDiscoveryItem.TYPE type) {
        this.type = type;
        return this;
    }

    public String getHost() {
        return host;
    }

    public CreateHypervDiscoveryItemRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateHypervDiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateHypervDiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public CreateHypervDiscoveryItemRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Boolean getSkipHttpsListenerConfig() {
        return skipHttpsListenerConfig;
    }

    public CreateHypervDiscoveryItemRequest setSkipHttpsListenerConfig(Boolean skipHttpsListenerConfig) {
        this.skipHttpsListenerConfig = skipHttpsListenerConfig;
        return this;
    }
}
