/*
 * Carries the input for creating a discovery item: a name, a WasabiDiscoveryItem.TYPE, a list of
 * region names and an access key pair. Each setter returns this, so a request is built by chaining
 * calls. Nothing is checked here, and every field stays null until it is set.
 */
package com.company.product.hypervisors.wasabi.discovery.core.call;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;

import java.util.List;

public class CreateWasabiDiscoveryItemRequest {
    private String                  name;
    private WasabiDiscoveryItem.TYPE type;
    /**
     * Stored by reference as passed, so later changes to the caller's list show through
     * getRegions.
     */
    private List<String>            regions;
    private String                  accessKey;
    /**
     * Held and returned as the same plain String that was set.
     */
    private String                  secretAccessKey;

    public CreateWasabiDiscoveryItemRequest() {
    }

    public String getName() {
        return name;
    }

    public CreateWasabiDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public List<String> getRegions() {
        return regions;
    }

    public CreateWasabiDiscoveryItemRequest setRegions(List<String> regions) {
        this.regions = regions;
        return this;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public CreateWasabiDiscoveryItemRequest setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public CreateWasabiDiscoveryItemRequest setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
        return this;
    }

    public WasabiDiscoveryItem.TYPE getType() {
        return type;
    }

    public CreateWasabiDiscoveryItemRequest setType(WasabiDiscoveryItem.TYPE type) {
        this.type = type;
        return this;
    }
}
