/*
 * Empty request type whose only behaviour comes from AsyncSupportedRequest.
 */
package com.company.product.hypervisors.wasabi.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
