/*
 * Exception that FaultToleranceService throws for any failure while discovering fault tolerance
 * settings; its four constructors pass message and cause unchanged to GenericServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance;

import com.company.product.services.core.service.GenericServiceException;

public class FaultToleranceConfigServiceException extends GenericServiceException {

    public FaultToleranceConfigServiceException() {
        super();
    }

    public FaultToleranceConfigServiceException(String message) {
        super(message);
    }

    public FaultToleranceConfigServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public FaultToleranceConfigServiceException(Throwable cause) {
        super(cause);
    }
}
