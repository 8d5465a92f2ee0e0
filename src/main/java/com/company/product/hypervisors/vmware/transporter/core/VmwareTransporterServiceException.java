/*
 * Exception type extending GenericServiceException. Its four constructors forward an optional
 * message and cause to the parent without change.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class VmwareTransporterServiceException extends GenericServiceException {

    public VmwareTransporterServiceException() {
    }

    public VmwareTransporterServiceException(String message) {
        super(message);
    }

    public VmwareTransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmwareTransporterServiceException(Throwable cause) {
        super(cause);
    }
}
