/*
 * Request wrapping a single Host model, built on AbstractRequest. The host is fixed at
 * construction and exposed only through getEsxHost.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshEsxHostRequest extends AbstractRequest {
    private Host esxHost;

    public RefreshEsxHostRequest(Host esxHost) {
        this.esxHost = esxHost;
    }

    public Host getEsxHost() {
        return esxHost;
    }
}
