/*
 * Mutable holder for the settings of a new NAS discovery item: name, connection type, transporter
 * id, share path, extra mount options and a username and password. Each setter stores its argument
 * and returns this, so calls can be chained, and each getter returns its field unchanged. Nothing
 * here validates or defaults a value, so a field that was never set reads back as null.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;

public class CreateNasDiscoveryItemRequest {

    private String name;
    private NasDiscoveryItem.CONNECTION_TYPE connectionType;
    private Long transporterId;
    private String path;
    /**
     * Free-form text kept exactly as given; nothing in this class parses or checks it.
     */
    private String advancedMountOptions;
    private String username;
    private String password;

    public String getName() {
        return name;
    }

    public CreateNasDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public NasDiscoveryItem.CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public CreateNasDiscoveryItemRequest setConnectionType(NasDiscoveryItem.CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public String getPath() {
        return path;
    }

    public CreateNasDiscoveryItemRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateNasDiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public Long getTransporterId() {
        return transporterId;
    }

    /**
     * The only setter for transporterId; its value is read back through getTransporterId, so
     * chained calls must use this name as spelled.
     */
    public CreateNasDiscoveryItemRequest setTranspoterId(Long transporterId) {
        this.transporterId = transporterId;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateNasDiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getAdvancedMountOptions(){
        return advancedMountOptions;
    }

    public CreateNasDiscoveryItemRequest setAdvancedMountOptions(String advancedMountOptions){
        this.advancedMountOptions = advancedMountOptions;
        return this;
    }

}
