/*
 * Socket and VM counts of one discovered cluster node; both longs read 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered Hyper-V cluster node.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredHypervCluster {
    private long noOfSocket;
    private long noOfVm;
}
