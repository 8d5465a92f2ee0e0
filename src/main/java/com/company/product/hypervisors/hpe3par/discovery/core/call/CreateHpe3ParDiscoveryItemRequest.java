/*
 * Holds the values a caller supplies to create a discovery item: name, host, username, password,
 * port and device type. Nothing is validated here, and each setter stores its argument as given,
 * null included.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

public class CreateHpe3ParDiscoveryItemRequest {

    private String                    name;
    private String                    host;
    private String                    username;
    private String                    password;
    /**
     * Boxed, so an unset port stays null instead of reading as zero.
     */
    private Integer                   port;
    private Hpe3ParDiscoveryItem.TYPE deviceType;

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Integer getPort() {
        return port;
    }

    public Hpe3ParDiscoveryItem.TYPE getDeviceType() {
        return deviceType;
    }

    /**
     * Every setter returns this same request rather than a copy, so a chain of calls all acts on
     * one object.
     */
    public CreateHpe3ParDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public CreateHpe3ParDiscoveryItemRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public CreateHpe3ParDiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public CreateHpe3ParDiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public CreateHpe3ParDiscoveryItemRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public CreateHpe3ParDiscoveryItemRequest setDeviceType(Hpe3ParDiscoveryItem.TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }
}
