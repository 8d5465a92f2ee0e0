/*
 * Request bean for createNetwork: TargetHostInfo supplies the connection plus the target's type
 * and identifier, and name is the network's name.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates an isolated network on the target host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateNetworkRequest {

    private TargetHostInfo host;
    private String name;
}
