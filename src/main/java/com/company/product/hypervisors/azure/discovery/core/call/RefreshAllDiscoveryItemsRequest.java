/*
 * Carries no fields of its own; all state comes from AsyncSupportedRequest.
 */
package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest{

}
