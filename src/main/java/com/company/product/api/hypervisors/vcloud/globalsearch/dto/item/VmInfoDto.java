/*
 * Places a vCloud machine by its server, organization and vApp. size and allocatedSize are
 * separate boxed values, and each is null until it is set.
 */
package com.company.product.api.hypervisors.vcloud.globalsearch.dto.item;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a protected vCloud machine lives and how big it is (KB).
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmInfoDto {
    private String vcloudServer;
    private String organization;
    private String vapp;
    private Long size;
    private Long allocatedSize;
}
