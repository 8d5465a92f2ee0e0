/*
 * Common base of the SSH failures, such as timeouts and rejected logins; it only forwards message
 * and cause to GenericServiceException, so catching it covers every subtype.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.core.service.GenericServiceException;

public class SshCommunicationServiceException extends GenericServiceException {

    public SshCommunicationServiceException() {
    }

    public SshCommunicationServiceException(String message) {
        super(message);
    }

    public SshCommunicationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SshCommunicationServiceException(Throwable cause) {
        super(cause);
    }
}
