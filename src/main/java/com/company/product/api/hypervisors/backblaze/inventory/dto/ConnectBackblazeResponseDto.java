/*
 * Answer of BackblazeInventoryManagement.connect. Besides the region, the fields mirror those of
 * an X.509 certificate: validity dates, signature bytes, issuer and subject, algorithm ids, public
 * key bytes, version and fingerprint.
 */
package com.company.product.api.hypervisors.backblaze.inventory.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The region of a Backblaze B2 account and the certificate its S3 endpoint presented, for the user
 * to accept by its pinned key. Nothing is filled when the endpoint presented no certificate.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConnectBackblazeResponseDto {
    private String region;
    private Date validFrom;
    private Date validTo;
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
     * A primitive boolean, so it reads false unless it is set.
     */
    private boolean available;
}
