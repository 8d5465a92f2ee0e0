/*
 * Socket count, VM count and version of one discovered standalone host; the counts read 0 until
 * set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered standalone Hyper-V host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredHypervHost {
    private long noOfSocket;
    private long noOfVm;
    private String version;
}
