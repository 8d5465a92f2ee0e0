package com.company.product.api.services.certificate;

/**
 * Remote API of certificates.
 */
public interface CertificateManagement {
}

