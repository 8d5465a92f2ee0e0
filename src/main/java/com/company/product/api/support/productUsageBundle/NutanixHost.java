/*
 * Socket count, VM count, hypervisor type and version of one inventoried cluster; the counts read
 * 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Nutanix cluster in the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NutanixHost {
    private long noOfNutanixSocket;
    private long noOfVmsNutanix;
    private String nutanixHypervisorType;
    private String nutanixHypervisorVersion;
}
