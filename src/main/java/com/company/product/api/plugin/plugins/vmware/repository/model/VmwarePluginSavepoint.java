/*
 * Adds hardware fields to the generic savepoint. The Integer and Long fields are boxed and stay
 * null when unset, so a reader can tell a missing value from zero.
 */
package com.company.product.api.plugin.plugins.vmware.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A savepoint of a VMware VM with the VM's hardware at backup time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwarePluginSavepoint extends AbstractPluginSavepoint {

    private Integer coreCount;
    private Long memorySize;
    private String hwUuid;
    private String hwVersion;
}
