/*
 * Service exception built only from a cause, which it hands to GenericServiceException.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class Hpe3ParVolumeNotFoundException extends GenericServiceException {

    public Hpe3ParVolumeNotFoundException(Throwable cause) {
        super(cause);
    }
}
