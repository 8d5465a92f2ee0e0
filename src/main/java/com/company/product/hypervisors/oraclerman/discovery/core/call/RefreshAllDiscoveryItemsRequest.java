/*
 * Parameterless request that names no item; all of its behavior comes from AsyncSupportedRequest.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
	public RefreshAllDiscoveryItemsRequest() {
	}
}
