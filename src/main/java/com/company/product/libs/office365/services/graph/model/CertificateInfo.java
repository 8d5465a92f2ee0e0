/*
 * During sign-in, CertificateUtils decodes the certificate data with the password into a private
 * key and certificate; certificateName is not read there.
 */
package com.company.product.libs.office365.services.graph.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A certificate with its private key, as PKCS#12 data and the password that opens it.
 */
@Getter
@RequiredArgsConstructor
public class CertificateInfo {
    private final String certificateName;
    private final byte[] certificateData;
    private final String password;
}
