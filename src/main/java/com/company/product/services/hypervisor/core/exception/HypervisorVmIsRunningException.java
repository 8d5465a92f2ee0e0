/*
 * Carries only a message to GenericServiceException; with no cause constructor, it cannot wrap
 * another error.
 */
package com.company.product.services.hypervisor.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when a virtual machine must be powered off for the operation, but is running.
 */
public class HypervisorVmIsRunningException extends GenericServiceException {

    public HypervisorVmIsRunningException(String message) {
        super(message);
    }
}
