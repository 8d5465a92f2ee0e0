/*
 * The checked exception of the certificate API. Its constructors forward message and cause to
 * Exception, so getCause on a caught exception returns the wrapped failure.
 */
package com.company.product.api.services.sslcertificate;

/**
 * Thrown by the remote API of the SSL certificate of the web server.
 */
@SuppressWarnings("serial")
public class SSLCertificateManagementException extends Exception {
    public SSLCertificateManagementException() {
    }

    public SSLCertificateManagementException(String message) {
        super(message);
    }

    public SSLCertificateManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public SSLCertificateManagementException(Throwable cause) {
        super(cause);
    }
}
