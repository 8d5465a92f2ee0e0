package com.company.product.libs.office365.services.graph.exception;

public class NotConsentedClientIdException extends Exception {
    public NotConsentedClientIdException() {
    }

    public NotConsentedClientIdException(String message) {
        super(message);
    }

    public NotConsentedClientIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotConsentedClientIdException(Throwable cause) {
        super(cause);
    }
}
