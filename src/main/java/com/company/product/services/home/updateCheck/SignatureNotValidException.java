/*
 * Checked exception, so callers must declare or catch it; UpdateCheckService throws it when the
 * signed update-check payload fails verification, keeping that case apart from
 * UpdateCheckServiceException.
 */
package com.company.product.services.home.updateCheck;

public class SignatureNotValidException extends Exception {
    public SignatureNotValidException() {
        super();
    }

    public SignatureNotValidException(String message) {
        super(message);
    }

    public SignatureNotValidException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignatureNotValidException(Throwable cause) {
        super(cause);
    }

    public SignatureNotValidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
