/*
 * Chained-setter holder that pairs a transporter host with a progress listener for a removal. Each
 * setter returns this. Nothing is checked or defaulted, so an unset field reads back as null.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class RemoveVmwareTransporterRequest {
    private TransporterHost transporterHost;
    private ProgressListener progressListener;

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public RemoveVmwareTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public RemoveVmwareTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
