/*
 * Declares no fields or methods, so everything it carries comes from AsyncSupportedRequest.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {

}
