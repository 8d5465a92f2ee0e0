/*
 * Adds the existing discovery item to the inherited create fields, so one object carries the item
 * to change along with its new name, type, regions and keys; this setter returns the subclass
 * type.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

public class UpdateAwsDiscoveryItemRequest extends CreateAwsDiscoveryItemRequest {
    private AwsDiscoveryItem discoveryItem;

    public AwsDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateAwsDiscoveryItemRequest setDiscoveryItem(AwsDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
