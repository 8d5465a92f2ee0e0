/*
 * Wraps the list of accounts in one response object. The list is null until it is set, not empty.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The added S3-compatible accounts with their states.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemStatesResponseDto {
    private List<S3CompatibleDiscoveryItemDto> items;
}
