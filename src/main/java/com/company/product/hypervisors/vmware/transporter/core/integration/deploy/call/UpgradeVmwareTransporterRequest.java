/*
 * Fluent holder for one VMware transporter upgrade: the host, a progress listener and a proxy
 * host. VmwareTransporterServiceIntegration.upgrade sets only the host and the listener, so the
 * proxy field stays null on that path.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class UpgradeVmwareTransporterRequest {
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private TransporterHost proxyTransporterHost;

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    /**
     * In the integration's upgrade this receives the instance returned by gr.reattach, not the
     * object the caller passed in.
     */
    public UpgradeVmwareTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public UpgradeVmwareTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public UpgradeVmwareTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }
}
