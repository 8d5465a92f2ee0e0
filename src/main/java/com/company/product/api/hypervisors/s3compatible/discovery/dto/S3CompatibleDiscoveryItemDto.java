/*
 * Extends the shared DiscoveryItemDto with the S3 settings, using fields that match the create
 * request's by name and type. So isAcceptNewCertificateAutomatically likewise gets
 * getIsAcceptNewCertificateAutomatically.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An added S3-compatible account as the inventory shows it. The secret key is never sent back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class S3CompatibleDiscoveryItemDto extends DiscoveryItemDto {
    private String endpoint;
    private String accessKey;
    private List<String> regions;
    private String pinnedKey;
    private Boolean isAcceptNewCertificateAutomatically;
}
