/*
 * Checked exception for the certificate API. Like Exception, it can be built with no argument, a
 * message, a cause, or a message with its cause.
 */
package com.company.product.api.services.certificate;

/**
 * Thrown by the remote API of certificates.
 */
@SuppressWarnings("serial")
public class CertificateManagementException extends Exception {
    public CertificateManagementException() {
    }

    public CertificateManagementException(String message) {
        super(message);
    }

    public CertificateManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateManagementException(Throwable cause) {
        super(cause);
    }
}
