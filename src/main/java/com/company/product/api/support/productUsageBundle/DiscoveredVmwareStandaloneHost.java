/*
 * One discovered standalone entry with host, socket and VM counts as longs that read 0 until set,
 * plus a version string.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered standalone ESXi host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredVmwareStandaloneHost {
    private long noOfESXiHosts;
    private long noOfSockets;
    private long noOfVms;
    private String version;
}
