/*
 * Carries the certificate details returned by a connect call, as a bean with chained setters.
 */
package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The certificate an S3-compatible endpoint presented, for the user to accept by its pinned key.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConnectS3CompatibleResponseDto {
    private String endpoint;
    private Date validFrom;
    private Date validTo;
    /**
     * Byte arrays and Dates are mutable, and Lombok stores and returns them as they are. A change
     * made through a getter therefore alters this object.
     */
    private byte[] signature;
    private String issuedBy;
    private String issuedFor;
    private String signatureAlgorithmId;
    private byte[] publicKey;
    private String versionNumber;
    private String certificateSignatureAlgorithm;
    private String fingerprint;
    private String pinnedKey;
    /**
     * A primitive, so it defaults to false, and Lombok names its getter isAvailable.
     */
    private boolean available;
}
