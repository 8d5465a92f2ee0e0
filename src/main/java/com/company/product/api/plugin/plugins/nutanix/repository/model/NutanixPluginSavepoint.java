/*
 * Adds the VM's hardware facts to the shared savepoint fields. All four are wrapper types, so each
 * stays null when never set.
 */
package com.company.product.api.plugin.plugins.nutanix.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A savepoint of an AHV VM with the VM's hardware at backup time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NutanixPluginSavepoint extends AbstractPluginSavepoint {

    private Integer coreCount;
    private Long memorySize;
    private String hwUuid;
    private String hwVersion;
}
