/*
 * Adds no fields to AsyncSupportedRequest; only its type sets it apart from the other requests.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
