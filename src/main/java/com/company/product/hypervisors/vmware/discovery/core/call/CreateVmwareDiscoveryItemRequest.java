/*
 * Collects the settings for a new discovery item through fluent setters that each return this, so
 * calls chain as new CreateVmwareDiscoveryItemRequest().setHost(h).setPort(p). No field has a
 * default, and nothing is validated here, so any value left unset reads back as null.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

public class CreateVmwareDiscoveryItemRequest {
    private String name;
    private String host;
    private String username;
    private String password;
    /**
     * Boxed Integer rather than int, so an omitted port stays null instead of silently becoming 0.
     */
    private Integer port;
    private String proxyTransporterVid;

    public String getName() {
        return name;
    }

    public CreateVmwareDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    public CreateVmwareDiscoveryItemRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateVmwareDiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateVmwareDiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public CreateVmwareDiscoveryItemRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public CreateVmwareDiscoveryItemRequest setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }
}
