/*
 * Multitenancy service error that carries a silent flag next to the usual message and cause, with
 * constructors forwarding to GenericServiceException.
 */
package com.company.product.services.multitenancy.core.exceptions;

import com.company.product.services.core.service.GenericServiceException;

public class MultitenancyServiceException extends GenericServiceException {

    /**
     * False unless setSilent changes it.
     */
    private boolean isSilent;

    public MultitenancyServiceException() {
    }

    public MultitenancyServiceException(String message) {
        super(message);
    }

    public MultitenancyServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MultitenancyServiceException(Throwable cause) {
        super(cause);
    }

    public boolean isSilent() {
        return isSilent;
    }

    /**
     * Returns this so the flag can be set where the exception is built, as in throw new
     * MultitenancyServiceException(msg).setSilent(true).
     */
    public MultitenancyServiceException setSilent(boolean isSilent) {
        this.isSilent = isSilent;
        return this;
    }

}
