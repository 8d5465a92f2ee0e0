/*
 * Async request with no fields of its own, told apart from other requests only by its class.
 */
package com.company.product.services.autoupdate.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class StartUpdateProductAndTransportersRequest extends AsyncSupportedRequest {
    @Override
    public String toString() {
        return "StartUpdateDirectorAndTransportersRequest{\n" +
                "} " + super.toString();
    }
}
