/*
 * Locates a vApp by its server, organization and virtual data center strings, and lists its
 * machines by name only. The collection is kept as passed.
 */
package com.company.product.api.hypervisors.vcloud.globalsearch.dto.item;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a protected vApp lives and the names of its machines.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VappInfoDto {
    private String vcloudServer;
    private String organization;
    private String virtualDataCenter;
    private Collection<String> vms;
}
