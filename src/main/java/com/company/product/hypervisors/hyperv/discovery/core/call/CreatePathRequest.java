/*
 * Carries a discovery item, a host and a path held as a plain String, all fixed by the constructor
 * and only read back, on top of the AsyncSupportedRequest base. CreatePathResponse, by contrast,
 * holds a Path model object.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class CreatePathRequest extends AsyncSupportedRequest {
    private HypervDiscoveryItem di;
    private HypervHost host;
    private String path;

    public CreatePathRequest(HypervDiscoveryItem di, HypervHost host, String path) {
        this.di = di;
        this.host = host;
        this.path = path;
    }

    public HypervHost getHost() {
        return host;
    }

    public HypervDiscoveryItem getDi() {
        return di;
    }

    public String getPath() {
        return path;
    }
}
