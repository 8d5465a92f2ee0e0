/*
 * Socket and VM counts of one assigned cluster node; both longs read 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Hyper-V cluster node assigned to a tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AssignedHypervCluster {
    private long noOfSocket;
    private long noOfVm;
}
