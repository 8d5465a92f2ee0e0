/*
 * Checked exception that UpdateCheckService raises for a non-200 status, a missing response body,
 * or any other failure it wraps as the cause; signature failures use SignatureNotValidException
 * instead.
 */
package com.company.product.services.home.updateCheck;

public class UpdateCheckServiceException extends Exception {
    public UpdateCheckServiceException() {
        super();
    }

    public UpdateCheckServiceException(String message) {
        super(message);
    }

    public UpdateCheckServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateCheckServiceException(Throwable cause) {
        super(cause);
    }

    public UpdateCheckServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
