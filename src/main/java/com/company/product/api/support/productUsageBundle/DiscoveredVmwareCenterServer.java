/*
 * Socket count, VM count and version of one discovered vCenter; Lombok names the version accessors
 * getVMwareVersion and setVMwareVersion.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered vCenter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredVmwareCenterServer {
    private long noOfSocket;
    private long noOfVm;
    private String vMwareVersion;
}
