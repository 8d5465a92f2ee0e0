/*
 * Holds a physical machine search result. The networks collection is kept as passed, and osName
 * and osVersion are separate strings that are set independently.
 */
package com.company.product.api.hypervisors.physical.globalsearch.dto.item.vm;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected physical machine: its address, system and size (KB).
 */
@Getter
@Setter
@Accessors(chain = true)
public class PmInfoDto {
    private String hostName;
    private String name;
    private String osName;
    private String osVersion;
    private Collection<String> networks;
    private Long size;
}
