/*
 * Names one AWS discovery item as an AsyncSupportedRequest. setDiscoveryItem returns this request
 * for chaining, and an item that is never set stays null, because nothing here checks it.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private AwsDiscoveryItem discoveryItem;

    public AwsDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(AwsDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
