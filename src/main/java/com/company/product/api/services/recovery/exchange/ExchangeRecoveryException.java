/*
 * A checked exception: every method of the Exchange remote API that throws it must declare it. Its
 * four constructors pass the message and cause straight to Exception.
 */
package com.company.product.api.services.recovery.exchange;

/**
 * Thrown by the remote API of Exchange item recovery.
 */
@SuppressWarnings("serial")
public class ExchangeRecoveryException extends Exception {
    public ExchangeRecoveryException() {
    }

    public ExchangeRecoveryException(String message) {
        super(message);
    }

    public ExchangeRecoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExchangeRecoveryException(Throwable cause) {
        super(cause);
    }
}
