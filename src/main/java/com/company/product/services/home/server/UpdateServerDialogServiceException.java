/*
 * Error type for the update server exchange: the dialog service throws it for a missing address, a
 * bad URI or a failed status, and wraps encryption and transport failures in it.
 */
package com.company.product.services.home.server;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for the dialog with the update server.
 */
public class UpdateServerDialogServiceException extends GenericServiceException {
    public UpdateServerDialogServiceException() {
    }

    public UpdateServerDialogServiceException(String message) {
        super(message);
    }

    public UpdateServerDialogServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateServerDialogServiceException(Throwable cause) {
        super(cause);
    }
}
