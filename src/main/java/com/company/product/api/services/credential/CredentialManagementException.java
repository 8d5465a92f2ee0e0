/*
 * Checked exception for the credential API. Only a cause can be passed to it.
 */
package com.company.product.api.services.credential;

/**
 * Thrown by the remote API of credentials.
 */
@SuppressWarnings("serial")
public class CredentialManagementException extends Exception {

    public CredentialManagementException(Throwable cause) {
        super(cause);
    }
}
