/*
 * Adds no fields; the request is told apart by its type and inherited state alone.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
