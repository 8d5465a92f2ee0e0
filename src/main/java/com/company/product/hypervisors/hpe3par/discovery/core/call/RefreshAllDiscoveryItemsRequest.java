/*
 * A request with no fields of its own; all it carries comes from AsyncSupportedRequest.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {

}
