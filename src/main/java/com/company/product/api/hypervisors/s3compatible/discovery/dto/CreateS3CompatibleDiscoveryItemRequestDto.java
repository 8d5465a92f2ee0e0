/*
 * Collects what creating an S3-compatible account needs into a bean with chained setters. The
 * update request extends this class.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An S3-compatible account to add: its name, endpoint URL, keys, regions and the pinned key of
 * the endpoint's certificate the user accepted.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateS3CompatibleDiscoveryItemRequestDto {
    private String name;
    private String endpoint;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
    private String pinnedKey;
    /**
     * Because this is a boxed Boolean whose name starts with is, Lombok generates
     * getIsAcceptNewCertificateAutomatically and setIsAcceptNewCertificateAutomatically. The field
     * can also be null as well as true or false.
     */
    private Boolean isAcceptNewCertificateAutomatically;
}
