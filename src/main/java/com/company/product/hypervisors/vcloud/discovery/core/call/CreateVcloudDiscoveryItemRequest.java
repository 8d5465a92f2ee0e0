/*
 * Mutable request holding a name, the connection details (host, port, username and password) and a
 * list of VirtualCenterDiscoveryItem entries. Every setter returns this, so calls chain in any
 * order, e.g. new CreateVcloudDiscoveryItemRequest().setHost(h).setPort(p). These setters return
 * the base type, so a chain on the UpdateVcloudDiscoveryItemRequest subclass must call that
 * subclass's own setters first.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import java.util.List;

public class CreateVcloudDiscoveryItemRequest {
    private String name, host, username, password;
    /**
     * Boxed, so a port that was never set stays null instead of defaulting to zero.
     */
    private Integer port;
    /**
     * The setter stores the caller's list reference, not a copy, so later changes to that list
     * show through getVirtualCenters.
     */
    private List<VirtualCenterDiscoveryItem> virtualCenters;

    public String getName() {
        return name;
    }

    public CreateVcloudDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    public CreateVcloudDiscoveryItemRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateVcloudDiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateVcloudDiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public CreateVcloudDiscoveryItemRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public List<VirtualCenterDiscoveryItem> getVirtualCenters() {
        return virtualCenters;
    }

    public CreateVcloudDiscoveryItemRequest setVirtualCenters(List<VirtualCenterDiscoveryItem> virtualCenters) {
        this.virtualCenters = virtualCenters;
        return this;
    }
}
