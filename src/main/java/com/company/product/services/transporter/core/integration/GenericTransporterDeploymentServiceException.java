/*
 * A checked exception that the Linux transporter deployment service uses to wrap failures, mostly
 * with the original Throwable as its cause. Each constructor passes its arguments straight to the
 * matching Exception constructor.
 */
package com.company.product.services.transporter.core.integration;

public class GenericTransporterDeploymentServiceException extends Exception {

    public GenericTransporterDeploymentServiceException() {
    }

    public GenericTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public GenericTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public GenericTransporterDeploymentServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
