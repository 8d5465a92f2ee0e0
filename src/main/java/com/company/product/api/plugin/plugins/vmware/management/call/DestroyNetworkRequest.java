/*
 * Takes a TargetHostInfo plus the network name, the same shape as the creation request.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a network from the target host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroyNetworkRequest {

    private TargetHostInfo host;
    private String name;
}
