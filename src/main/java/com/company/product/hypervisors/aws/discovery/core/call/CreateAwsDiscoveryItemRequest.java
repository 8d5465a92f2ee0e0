/*
 * Collects the values needed to create an AWS discovery item: a name, the item type, a list of
 * region strings and an access key pair. It extends no request base class, and each setter returns
 * this object so calls chain. UpdateAwsDiscoveryItemRequest extends it, so these same fields also
 * serve updates.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import java.util.List;

public class CreateAwsDiscoveryItemRequest {
    private String name;
    private AwsDiscoveryItem.TYPE type;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;

    public String getName() {
        return name;
    }

    /**
     * These setters return CreateAwsDiscoveryItemRequest even when called on the update subclass,
     * so a chain that needs setDiscoveryItem must call it before them.
     */
    public CreateAwsDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public AwsDiscoveryItem.TYPE getType() {
        return type;
    }

    public CreateAwsDiscoveryItemRequest setType(AwsDiscoveryItem.TYPE type) {
        this.type = type;
        return this;
    }

    public List<String> getRegions() {
        return regions;
    }

    /**
     * The list reference is kept as given, so later changes the caller makes to that list show
     * through getRegions.
     */
    public CreateAwsDiscoveryItemRequest setRegions(List<String> regions) {
        this.regions = regions;
        return this;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public CreateAwsDiscoveryItemRequest setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public CreateAwsDiscoveryItemRequest setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
        return this;
    }
}
