/*
 * Reboot request that adds only a toString; isAsync, success and failure are inherited from
 * AsyncSupportedRequest.
 */
package com.company.product.services.reboot.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class StartRebootRequest extends AsyncSupportedRequest {

    @Override
    public String toString() {
        return "StartRebootRequest{\n" +
                '}' + " " + super.toString();
    }
}
