/*
 * Checked service exception for the physical transporter host lookups; each of its constructors
 * passes its arguments straight to GenericServiceException.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class PhysicalTransporterHostServiceException extends GenericServiceException {

    public PhysicalTransporterHostServiceException() {
    }

    public PhysicalTransporterHostServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalTransporterHostServiceException(Throwable cause) {
        super(cause);
    }

}
