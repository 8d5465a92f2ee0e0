/*
 * Request bean for checkSshSupport with a single host field, built through a chained setter; a
 * null host is not rejected here.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks whether SSH access to the host is available.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckSshRequest {

    private VcloudHypervisorHostInfo host;
}
