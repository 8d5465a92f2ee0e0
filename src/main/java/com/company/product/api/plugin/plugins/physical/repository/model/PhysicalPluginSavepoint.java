/*
 * Adds the machine's hardware facts to the shared savepoint fields. The counts are wrapper types
 * and the rest are strings, so each stays null when never set.
 */
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A savepoint of a physical machine backup with the machine's hardware at backup time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalPluginSavepoint extends AbstractPluginSavepoint {

    private String biosGuid;
    private Integer coreCount;
    private Long memorySize;
    private String os;
}
