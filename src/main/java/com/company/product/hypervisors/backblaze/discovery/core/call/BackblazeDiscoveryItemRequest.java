/*
 * Holds the values gathered for one discovery item: a name, a region, a key pair, a pinned key, an
 * auto-accept flag and an optional existing item. Each setter stores its argument as given, null
 * included, and returns the same instance, so calls can be chained in any order. Nothing checks
 * that the fields agree with each other or are filled in, so a reader must handle nulls from every
 * getter.
 */
package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

public class BackblazeDiscoveryItemRequest {

    private String name;
    private String region;
    private String accessKey;
    private String secretAccessKey;
    private String pinnedKey;
    /**
     * Boxed Boolean, so it stays null until set and differs from false; unboxing a null from
     * getIsAutoAcceptNewCert throws NullPointerException.
     */
    private Boolean isAutoAcceptNewCert;
    /**
     * Null unless setDiscoveryItem is called; the request keeps the reference it was given, not a
     * copy.
     */
    private BackblazeDiscoveryItem discoveryItem;

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getPinnedKey() {
        return pinnedKey;
    }

    public Boolean getIsAutoAcceptNewCert() {
        return isAutoAcceptNewCert;
    }

    public BackblazeDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public BackblazeDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public BackblazeDiscoveryItemRequest setRegion(String region) {
        this.region = region;
        return this;
    }

    public BackblazeDiscoveryItemRequest setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public BackblazeDiscoveryItemRequest setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
        return this;
    }

    public BackblazeDiscoveryItemRequest setPinnedKey(String pinnedKey) {
        this.pinnedKey = pinnedKey;
        return this;
    }

    public BackblazeDiscoveryItemRequest setIsAutoAcceptNewCert(Boolean autoAccept) {
        this.isAutoAcceptNewCert = autoAccept;
        return this;
    }

    public BackblazeDiscoveryItemRequest setDiscoveryItem(BackblazeDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
