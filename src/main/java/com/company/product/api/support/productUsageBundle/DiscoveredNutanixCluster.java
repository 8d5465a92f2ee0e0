/*
 * Socket count, VM count and version of one discovered cluster; the counts read 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered Nutanix cluster.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredNutanixCluster {
    private long noOfSocket;
    private long noOfVm;
    private String version;
}
