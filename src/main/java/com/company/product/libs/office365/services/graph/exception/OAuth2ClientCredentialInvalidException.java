package com.company.product.libs.office365.services.graph.exception;

public class OAuth2ClientCredentialInvalidException extends Exception {
    public OAuth2ClientCredentialInvalidException() {
    }

    public OAuth2ClientCredentialInvalidException(String message) {
        super(message);
    }

    public OAuth2ClientCredentialInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public OAuth2ClientCredentialInvalidException(Throwable cause) {
        super(cause);
    }
}
