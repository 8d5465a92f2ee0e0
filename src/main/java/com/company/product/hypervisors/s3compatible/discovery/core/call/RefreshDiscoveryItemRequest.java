/*
 * Names the single discovery item to refresh, on top of whatever the inherited
 * AsyncSupportedRequest carries; the setter returns this for chaining, and the item stays null
 * until it is set.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

//Request object for refresh communication function (API) of discovery item
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private S3CompatibleDiscoveryItem discoveryItem;

    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(S3CompatibleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

}
