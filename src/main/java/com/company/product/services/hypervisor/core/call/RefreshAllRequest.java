package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

//==========================================================================
public class RefreshAllRequest extends AsyncSupportedRequest
{
}
//==========================================================================
