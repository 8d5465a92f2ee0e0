/*
 * Identifies the VM to destroy by host and morId string; setters return this for chaining.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Powers off (if needed) and destroys a VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroyVmRequest {

    private VmwareHypervisorHostInfo host;
    private String morId;
}
