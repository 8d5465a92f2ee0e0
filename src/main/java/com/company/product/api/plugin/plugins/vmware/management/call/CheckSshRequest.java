/*
 * Carries only the host connection, including its free-ESX flag, to test for SSH; chained setter.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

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

    private VmwareHypervisorHostInfo host;
}
