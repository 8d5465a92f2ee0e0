/*
 * Signals reboot failures; the three constructors pass a message, a cause, or both on to
 * GenericServiceException.
 */
package com.company.product.services.reboot.core;

import com.company.product.services.core.service.GenericServiceException;

public class RebootServiceException extends GenericServiceException {

    public RebootServiceException(String msg) {
        super(msg);
    }

    public RebootServiceException(Throwable cause) {
        super(cause);
    }

    public RebootServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
