/*
 * Unchecked multitenancy failure that extends RuntimeException, so methods need not declare it;
 * each constructor only forwards its message, cause and suppression or stack-trace flags to
 * RuntimeException.
 */
package com.company.product.services.multitenancy.core.exceptions;

public class FatalMultitenancyException extends RuntimeException {

    public FatalMultitenancyException() {
    }

    public FatalMultitenancyException(String message) {
        super(message);
    }

    public FatalMultitenancyException(String message, Throwable cause) {
        super(message, cause);
    }

    public FatalMultitenancyException(Throwable cause) {
        super(cause);
    }

    public FatalMultitenancyException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
