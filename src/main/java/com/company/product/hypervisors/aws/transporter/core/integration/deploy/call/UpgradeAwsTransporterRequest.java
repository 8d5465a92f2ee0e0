package com.company.product.hypervisors.aws.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A request to upgrade a transporter appliance deployed in the AWS.
 */
public class UpgradeAwsTransporterRequest {
    private TransporterHost transporterHost;            // transporter host that represents the AWS appliance
    private ProgressListener progressListener;          // progress listener to report the progress of the operation.
    
    
    /**
     * Has the same two fields as DeployAwsTransporterRequest, but it is a distinct type, so the
     * two requests are not interchangeable.
     */
    public TransporterHost getTransporterHost() {
        return transporterHost;
    }
    
    /**
     * Setters return this for chaining. No field is validated, and each stays null until it is
     * set.
     */
    public UpgradeAwsTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }
    
    public ProgressListener getProgressListener() {
        return progressListener;
    }
    
    public UpgradeAwsTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
