/*
 * Gathers the inputs for creating a discovery item in one mutable holder: connection details,
 * regions, a key pair, certificate handling and an item object. Each setter stores its argument as
 * given and returns this, so callers build the request in a single chain. Nothing is validated
 * here, and any field whose setter was never called stays null.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

import java.util.List;

//Request object for create discovery item communication function (API)
public class CreateDiscoveryItemRequest {

    private String name;
    private String endpoint;
    /**
     * The list reference is stored as passed, not copied, so later changes made through the
     * caller's list also show up through getRegions.
     */
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
    private String pinnedKey;
    /**
     * A boxed Boolean has three states: true, false, or null when the setter was never called;
     * unboxing it into a boolean while it is null throws NullPointerException.
     */
    private Boolean isAcceptNewCertificateAutomatically;

    /**
     * Set separately from the loose fields above; nothing in this class keeps it in step with
     * name, endpoint or regions.
     */
    private S3CompatibleDiscoveryItem discoveryItem;

    public String getName() {
        return name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public List<String> getRegions() {
        return regions;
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

    public Boolean getIsAcceptNewCertificateAutomatically() {
        return isAcceptNewCertificateAutomatically;
    }

    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public CreateDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public CreateDiscoveryItemRequest setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public CreateDiscoveryItemRequest setRegions(List<String> regions) {
        this.regions = regions;
        return this;
    }

    public CreateDiscoveryItemRequest setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public CreateDiscoveryItemRequest setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
        return this;
    }

    public CreateDiscoveryItemRequest setPinnedKey(String pinnedKey) {
        this.pinnedKey = pinnedKey;
        return this;
    }

    public CreateDiscoveryItemRequest setIsAcceptNewCertificateAutomatically(Boolean isAcceptNewCertificateAutomatically) {
        this.isAcceptNewCertificateAutomatically = isAcceptNewCertificateAutomatically;
        return this;
    }

    public CreateDiscoveryItemRequest setDiscoveryItem(S3CompatibleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

}
