/*
 * Gives virtual machine operations their own subtype of GenericServiceException.
 * VirtualMachineService throws it for every failure: it either wraps the original cause or carries
 * a localized message. The constructors themselves only forward their arguments to the parent.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware VirtualMachine service so its callers handle a single exception type; the cause keeps the original error.
 */
public class VirtualMachineServiceException extends GenericServiceException {
    public VirtualMachineServiceException() {
    }

    public VirtualMachineServiceException(String message) {
        super(message);
    }

    public VirtualMachineServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualMachineServiceException(Throwable cause) {
        super(cause);
    }
}
