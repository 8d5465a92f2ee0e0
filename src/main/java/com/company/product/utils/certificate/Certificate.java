/*
 * Immutable holder of a certificate, its private key and the alias they are stored under.
 * CertificateUtils.createCertificate builds it, and convertCertificateToPfxByteArray reads it to
 * pack the pair into a PKCS#12 container.
 */
package com.company.product.utils.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate with its private key, under the alias it is stored by.
 */
public class Certificate {
    private final String alias;
    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    public Certificate(String alias, X509Certificate certificate, PrivateKey privateKey) {
        this.alias = alias;
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
