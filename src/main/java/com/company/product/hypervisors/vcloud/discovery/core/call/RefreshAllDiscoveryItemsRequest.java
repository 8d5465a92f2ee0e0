package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh all discovery items
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
