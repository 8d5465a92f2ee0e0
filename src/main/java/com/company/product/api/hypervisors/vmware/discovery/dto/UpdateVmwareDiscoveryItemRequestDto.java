/*
 * Adds the target vid and a boxed confirmed flag, which may be null, to the create fields.
 */
package com.company.product.api.hypervisors.vmware.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * New values for an added vCenter or ESXi host; confirmed tells that the user accepted the warning
 * the first attempt gave.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateVmwareDiscoveryItemRequestDto extends CreateVmwareDiscoveryItemRequestDto {
    /**
     * The Lombok setters here return this type, but the inherited ones return the parent type. In
     * a chain, call these setters first.
     */
    private String vid;
    private Boolean confirmed;
}
