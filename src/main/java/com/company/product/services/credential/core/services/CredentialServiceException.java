/*
 * Marks failures from the credential service as a GenericServiceException; each constructor passes
 * its message and cause straight to the parent, and CredentialService uses the cause-only form.
 */
package com.company.product.services.credential.core.services;

import com.company.product.services.core.service.GenericServiceException;

public class CredentialServiceException extends GenericServiceException {

    public CredentialServiceException() {
        super();
    }

    public CredentialServiceException(String message) {
        super(message);
    }

    public CredentialServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CredentialServiceException(Throwable cause) {
        super(cause);
    }
}
