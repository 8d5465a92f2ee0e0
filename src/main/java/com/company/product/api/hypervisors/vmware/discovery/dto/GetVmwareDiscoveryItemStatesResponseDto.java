/*
 * Wraps the added hosts in one response. The list is null until it is set, and it is held as
 * passed.
 */
package com.company.product.api.hypervisors.vmware.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The added vCenters and ESXi hosts with their states.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVmwareDiscoveryItemStatesResponseDto {
    private List<VmwareDiscoveryItemDto> items;
}
