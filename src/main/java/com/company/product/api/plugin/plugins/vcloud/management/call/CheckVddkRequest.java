/*
 * Request bean for the VDDK check with a single host field, built through a chained setter; a null
 * host is not rejected here.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks whether the host can be reached through VDDK.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckVddkRequest {

    private VcloudHypervisorHostInfo host;
}
