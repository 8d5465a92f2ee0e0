/*
 * Request type with no fields of its own, adding nothing to AsyncSupportedRequest beyond its
 * distinct class.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
