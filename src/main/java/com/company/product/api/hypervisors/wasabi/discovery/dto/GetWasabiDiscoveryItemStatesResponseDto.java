/*
 * Response wrapper holding the list of added Wasabi accounts, each as a WasabiDiscoveryItemDto.
 */
package com.company.product.api.hypervisors.wasabi.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The added Wasabi accounts with their states.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetWasabiDiscoveryItemStatesResponseDto {
    private List<WasabiDiscoveryItemDto> items;
}
