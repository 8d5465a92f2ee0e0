/*
 * Hypervisor type, version, socket count and VM count of one inventoried host; the counts are
 * longs that read 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Hyper-V host in the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HypervHost {
    private String hyperVHypervisorType;
    private String hyperVHypervisorVersion;
    private long noOfHyperVSocket;
    private long noOfVmsHyperV;
}
