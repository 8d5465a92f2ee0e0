/*
 * Carries one EsxHost model in an AbstractRequest rather than an AsyncSupportedRequest. The host
 * is set once by the constructor and only read afterwards.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshEsxHostRequest extends AbstractRequest {
    private EsxHost esxHost;

    public RefreshEsxHostRequest(EsxHost esxHost) {
        this.esxHost = esxHost;
    }

    public EsxHost getEsxHost() {
        return esxHost;
    }
}
