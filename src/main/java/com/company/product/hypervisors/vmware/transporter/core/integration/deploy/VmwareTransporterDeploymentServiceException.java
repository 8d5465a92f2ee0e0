/*
 * Checked exception for the VMware transporter deployment service, with each constructor
 * forwarding to the matching Exception constructor. It is the one type that
 * VmwareTransporterServiceIntegration.upgrade reports and swallows in TRY_UPGRADE_OUTDATED mode
 * instead of rethrowing.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy;

public class VmwareTransporterDeploymentServiceException extends Exception {
    public VmwareTransporterDeploymentServiceException() {
        super();
    }

    public VmwareTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public VmwareTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmwareTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public VmwareTransporterDeploymentServiceException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
