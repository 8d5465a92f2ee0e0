/*
 * Checked exception thrown by each public method of the Windows transporter deployment service,
 * which wraps whatever failed as the cause.
 */
package com.company.product.services.transporter.deploy;

public class WindowsTransporterDeploymentServiceException extends Exception {

    public WindowsTransporterDeploymentServiceException() {
        super();
    }

    public WindowsTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public WindowsTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The only constructor used there, so the message is derived from the cause.
     */
    public WindowsTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public WindowsTransporterDeploymentServiceException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
