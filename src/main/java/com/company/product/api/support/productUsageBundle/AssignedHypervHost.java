/*
 * Hypervisor version, socket count and VM count of one assigned host; the counts read 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Hyper-V host assigned to a tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AssignedHypervHost {
    private String hypervisorVersion;
    private long noOfSocket;
    private long noOfVms;
}
