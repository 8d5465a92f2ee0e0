/*
 * Wraps the list of shares that NasDiscovery.getDiscoveryItems returns, one entry per added share.
 */
package com.company.product.api.hypervisors.nas.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The added file shares with their states.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetNasDiscoveryItemStatesResponseDto {
    private List<NasDiscoveryItemDto> items;
}
