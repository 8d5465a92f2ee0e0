/*
 * OS name and version of one discovered physical server, both null until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered physical server.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredPhysicalServer {
    private String osName;
    private String osVersion;
}
