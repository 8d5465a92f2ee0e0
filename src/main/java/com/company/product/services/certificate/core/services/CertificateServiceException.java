/*
 * Exception type for the certificate services. Each constructor passes its message and cause
 * unchanged to GenericServiceException, and the no-argument constructor passes nothing.
 */
package com.company.product.services.certificate.core.services;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for certificates.
 */
public class CertificateServiceException extends GenericServiceException {
    public CertificateServiceException() {
    }

    public CertificateServiceException(String message) {
        super(message);
    }

    public CertificateServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateServiceException(Throwable cause) {
        super(cause);
    }
}
