/*
 * Request with no fields of its own; all its state comes from AsyncSupportedRequest.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
