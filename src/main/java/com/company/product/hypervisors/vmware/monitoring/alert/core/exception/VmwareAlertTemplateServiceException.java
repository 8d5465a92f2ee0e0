/*
 * Checked exception for VMware alert template service failures, offering the usual Exception
 * constructors, each passing its message, cause or settings straight to the superclass.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.exception;

public class VmwareAlertTemplateServiceException extends Exception {

    public VmwareAlertTemplateServiceException() {
        super();
    }

    public VmwareAlertTemplateServiceException(String message) {
        super(message);
    }

    public VmwareAlertTemplateServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmwareAlertTemplateServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets callers turn off suppression or stack trace capture, as the four-argument Exception
     * constructor allows.
     */
    public VmwareAlertTemplateServiceException(String message, Throwable cause,
                                               boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
