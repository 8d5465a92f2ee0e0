package com.company.product.api.hypervisors.vmware.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

/**
 * An added vCenter or ESXi host as the inventory shows it.
 */
public class VmwareDiscoveryItemDto extends DiscoveryItemDto {
}
