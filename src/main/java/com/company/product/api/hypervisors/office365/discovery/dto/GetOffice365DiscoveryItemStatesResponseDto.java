/*
 * Wraps the list of tenants that Office365Discovery.getDiscoveryItems returns.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The added tenants with their states.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetOffice365DiscoveryItemStatesResponseDto {
    private List<Office365DiscoveryItemDto> items;
}
