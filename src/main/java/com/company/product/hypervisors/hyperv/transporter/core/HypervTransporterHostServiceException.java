/*
 * Checked wrapper that HypervTransporterHostService throws for any failure, keeping the original
 * as cause.
 */
package com.company.product.hypervisors.hyperv.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class HypervTransporterHostServiceException extends GenericServiceException {

    public HypervTransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
