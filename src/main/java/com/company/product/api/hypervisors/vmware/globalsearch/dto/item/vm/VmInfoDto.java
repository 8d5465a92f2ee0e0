/*
 * Holds a VMware machine search result. datastores and networks are name collections kept as
 * passed, and size and allocatedSize are separate boxed values.
 */
package com.company.product.api.hypervisors.vmware.globalsearch.dto.item.vm;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a protected VMware machine lives and how big it is (KB).
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmInfoDto {
    private Collection<String> datastores;
    private Collection<String> networks;
    private String host;
    private Long size;
    private Long allocatedSize;
}
