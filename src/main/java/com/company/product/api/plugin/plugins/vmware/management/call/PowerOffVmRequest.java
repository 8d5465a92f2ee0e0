/*
 * Identifies the VM to power off by host and morId; chained setters let both be set inline.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Powers off a VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PowerOffVmRequest {

    private VmwareHypervisorHostInfo host;
    private String morId;
}
