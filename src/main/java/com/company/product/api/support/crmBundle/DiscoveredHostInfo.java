/*
 * Counts for one discovered host. Each Integer stays null until set, and the ForRtr counts are
 * held apart from the plain ones.
 */
package com.company.product.api.support.crmBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered hypervisor host with its sockets and VMs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredHostInfo {
    private String hwVersion;
    private Integer socketCount;
    private Integer socketCountForRtr;
    private Integer vmCount;
    private Integer vmCountForRtr;
    private Integer vmTemplateCount;
}
