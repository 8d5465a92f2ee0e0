/*
 * Adds nothing to AsyncSupportedRequest; refreshAll fills it through copyTo.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
