/*
 * Thrown during token acquisition when the sign-in error text carries the not-consented code; the
 * original error is its cause.
 */
package com.company.product.libs.office365.services.graph.exception;

/**
 * The application was never consented to in the tenant, so it cannot sign in.
 */
@SuppressWarnings("serial")
public class NotConsentedClientIdException extends Exception {

    public NotConsentedClientIdException(String message, Throwable cause) {
        super(message, cause);
    }
}
