/*
 * Checked exception for the AWS transporter deployment code; each of its five constructors passes
 * its arguments straight to the matching Exception constructor, so message and cause behave as for
 * any Throwable.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

public class AwsTransporterDeploymentServiceException extends Exception {
    /**
     * Leaves both message and cause null.
     */
    public AwsTransporterDeploymentServiceException() {
    }
    
    public AwsTransporterDeploymentServiceException(String message) {
        super(message);
    }
    
    public AwsTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public AwsTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Lets a caller turn off suppressed-exception recording and stack-trace capture, as the
     * matching Throwable constructor allows.
     */
    public AwsTransporterDeploymentServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
