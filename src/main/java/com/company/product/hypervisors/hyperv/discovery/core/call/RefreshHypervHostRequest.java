/*
 * Carries one HypervHost fixed by the constructor, and extends AbstractRequest directly rather
 * than AsyncSupportedRequest.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshHypervHostRequest extends AbstractRequest {
    private HypervHost hypervHost;

    public RefreshHypervHostRequest(HypervHost hypervHost) {
        this.hypervHost = hypervHost;
    }

    public HypervHost getHypervHost() {
        return hypervHost;
    }
}
