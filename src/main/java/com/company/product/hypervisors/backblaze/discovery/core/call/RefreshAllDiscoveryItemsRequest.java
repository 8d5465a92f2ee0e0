/*
 * An AsyncSupportedRequest that adds no fields, so it carries only what its base class holds.
 */
package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
