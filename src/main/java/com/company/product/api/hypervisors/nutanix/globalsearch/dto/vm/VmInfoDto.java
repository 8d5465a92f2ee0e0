/*
 * Location and size of a Nutanix machine for search results: the storages and networks it uses,
 * its cluster, and its size in KB.
 */
package com.company.product.api.hypervisors.nutanix.globalsearch.dto.vm;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a protected Nutanix machine lives and how big it is (KB).
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmInfoDto {
    private Collection<String> storages;
    private Collection<String> networks;
    private String cluster;
    private Long size;
}
