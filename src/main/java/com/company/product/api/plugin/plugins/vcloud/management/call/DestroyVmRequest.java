/*
 * Identifies the VM to destroy by its morId string on the given host; setters return this, so both
 * fit in one expression.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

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

    private VcloudHypervisorHostInfo host;
    private String morId;
}
