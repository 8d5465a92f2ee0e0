package com.company.product.hypervisors.aws.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A request to deploy a transporter appliance to AWS.
 */
public class DeployAwsTransporterRequest {
    private TransporterHost transporterHost;            // transporter host that represents the AWS appliance
    private ProgressListener progressListener;          // progress listener to report the progress of the operation.
    
    
    /**
     * Nothing here checks for null. Both fields stay null until their setters are called.
     */
    public TransporterHost getTransporterHost() {
        return transporterHost;
    }
    
    /**
     * Setters return this, so the whole request can be assembled in one chained expression.
     */
    public DeployAwsTransporterRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }
    
    public ProgressListener getProgressListener() {
        return progressListener;
    }
    
    public DeployAwsTransporterRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
