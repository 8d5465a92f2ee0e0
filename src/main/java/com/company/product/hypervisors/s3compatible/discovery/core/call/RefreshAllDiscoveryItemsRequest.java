package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

//Request object for refresh communication function (API) of all discovery items
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {

}
