/*
 * Fluent holder for the inputs of one VMware transporter deployment: the target host, a progress
 * listener and a proxy host. Each setter returns this, so
 * VmwareTransporterServiceIntegration.deploy builds the request in one chained expression. No
 * field is checked or defaulted, so a field that is never set reads back as null.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DeployVmwareTransporterRequest {
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    /**
     * Copied unchanged from the proxy argument of the integration's deploy call.
     */
    private TransporterHost proxyTransporterHost;

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public DeployVmwareTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DeployVmwareTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public DeployVmwareTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }
}
