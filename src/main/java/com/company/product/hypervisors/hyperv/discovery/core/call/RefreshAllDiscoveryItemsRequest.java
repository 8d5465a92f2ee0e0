/*
 * Declares no fields of its own, so only its AsyncSupportedRequest base state travels with it.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
