/*
 * Checked exception raised by ADGroupService, carrying either a localized message or the wrapped
 * cause of an unexpected failure.
 */
package com.company.product.services.security.ad.adgroup.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for Active Directory group management.
 */
public class AdGroupServiceException extends GenericServiceException {
    public AdGroupServiceException() {
    }

    public AdGroupServiceException(String message) {
        super(message);
    }

    public AdGroupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Used to wrap any unexpected Throwable the service methods catch.
     */
    public AdGroupServiceException(Throwable cause) {
        super(cause);
    }
}
