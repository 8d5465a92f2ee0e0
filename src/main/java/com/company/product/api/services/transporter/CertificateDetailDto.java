/*
 * Holds certificate details in plain fields: validity as java.util.Date, fingerprint, issuer,
 * subject, algorithm ids, and the raw bytes of the public key and signature.
 */
package com.company.product.api.services.transporter;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The certificate a transporter or agent presented.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CertificateDetailDto {
    private Date validFrom;
    private Date validTo;
    private String fingerprint;
    private String issuedBy;
    private String issuedFor;
    private String signatureAlgorithmId;
    /**
     * Lombok's getter and setter hand this byte array over as it is, without copying, and the same
     * holds for signature.
     */
    private byte[] publicKey;
    private String certificateSignatureAlgorithm;
    private byte[] signature;
}
