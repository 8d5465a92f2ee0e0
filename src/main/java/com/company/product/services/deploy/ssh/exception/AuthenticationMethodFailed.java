/*
 * Signals an SSH login that no offered authentication method could complete; handlers of
 * SshCommunicationServiceException also catch it.
 */
package com.company.product.services.deploy.ssh.exception;

/**
 * The host accepts none of the authentication methods the credentials allow.
 */
public class AuthenticationMethodFailed extends SshCommunicationServiceException {

    public AuthenticationMethodFailed() {
    }

    public AuthenticationMethodFailed(String message) {
        super(message);
    }

    public AuthenticationMethodFailed(Throwable cause) {
        super(cause);
    }
}
