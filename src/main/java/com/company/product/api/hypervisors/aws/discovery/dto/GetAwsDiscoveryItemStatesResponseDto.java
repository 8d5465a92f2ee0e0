/*
 * Wraps the list of items that AwsDiscovery.getDiscoveryItems returns, one entry per added
 * account.
 */
package com.company.product.api.hypervisors.aws.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The added AWS accounts with their states.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetAwsDiscoveryItemStatesResponseDto {
    private List<AwsDiscoveryItemDto> items;
}
