/*
 * Request for deploying a universal transporter tied to one Hyper-V host; the deploy operation
 * copies the inherited common fields and always wraps this host in new Hyper-V deployment info.
 */
package com.company.product.services.transporter.core.universal.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class DeployUniversalTransporterRequest extends AddTransporterRequest {

    private HypervHost hypervHost;

    public DeployUniversalTransporterRequest setHypervHost(HypervHost hypervHost) {
        this.hypervHost = hypervHost;
        return this;
    }

    public HypervHost getHypervHost() {
        return hypervHost;
    }
}
