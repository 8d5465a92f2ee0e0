/*
 * Holds the host, port and credentials for a virtual-center lookup, with fluent setters that each
 * return this. It repeats the connection fields of CreateVcloudDiscoveryItemRequest but shares no
 * type with it, so values must be copied across one field at a time.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

public class GetVirtualCentersRequest {
    private String host, username, password;
    /**
     * Boxed, so null means no port was supplied.
     */
    private Integer port;

    public String getHost() {
        return host;
    }

    public GetVirtualCentersRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public GetVirtualCentersRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public GetVirtualCentersRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public GetVirtualCentersRequest setPort(Integer port) {
        this.port = port;
        return this;
    }
}
