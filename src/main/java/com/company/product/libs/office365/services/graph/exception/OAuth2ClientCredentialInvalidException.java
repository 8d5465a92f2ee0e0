/*
 * Thrown by checkUserCredentials, with the OAuth problem's description as its message and the
 * problem as its cause.
 */
package com.company.product.libs.office365.services.graph.exception;

/**
 * The tenant refused the application's credentials; the message carries the reason the sign-in service gave.
 */
@SuppressWarnings("serial")
public class OAuth2ClientCredentialInvalidException extends Exception {

    public OAuth2ClientCredentialInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
