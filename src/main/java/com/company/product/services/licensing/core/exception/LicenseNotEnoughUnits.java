/*
 * Service exception built only from a message, which it hands to GenericServiceException.
 */
package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class LicenseNotEnoughUnits extends GenericServiceException {
    public LicenseNotEnoughUnits(String message) {
        super(message);
    }
}
