/*
 * Checked service exception for physical transporter management; each of its constructors passes
 * its arguments straight to GenericServiceException.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class PhysicalTransporterServiceException extends GenericServiceException {

    public PhysicalTransporterServiceException() {
    }

    public PhysicalTransporterServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalTransporterServiceException(Throwable cause) {
        super(cause);
    }

}
