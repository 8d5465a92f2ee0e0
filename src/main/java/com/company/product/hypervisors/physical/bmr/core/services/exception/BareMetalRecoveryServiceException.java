/*
 * Exception of the bare metal recovery services, built from a message, a cause or both and passed
 * on unchanged to GenericServiceException.
 */
package com.company.product.hypervisors.physical.bmr.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class BareMetalRecoveryServiceException extends GenericServiceException {

    public BareMetalRecoveryServiceException(String message) {
        super(message);
    }

    public BareMetalRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BareMetalRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
