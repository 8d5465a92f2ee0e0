/*
 * Checked exception thrown by the physical Linux transporter deployment service, mostly wrapping
 * the original failure as its cause; every constructor simply forwards to the matching Exception
 * constructor.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

public class PhysicalTransporterDeploymentServiceException extends Exception {
    public PhysicalTransporterDeploymentServiceException() {
    }

    public PhysicalTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Exposes Exception's option to disable suppression or a writable stack trace.
     */
    public PhysicalTransporterDeploymentServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
