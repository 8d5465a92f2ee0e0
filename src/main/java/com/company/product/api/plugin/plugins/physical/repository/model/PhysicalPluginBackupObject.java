/*
 * Extends the shared backup object with its list of physical savepoints, typed so callers reach
 * their hardware fields without casting.
 */
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup of a physical machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalPluginBackupObject extends AbstractPluginBackupObject {

    /**
     * Null until set; no empty list is created by default.
     */
    private List<PhysicalPluginSavepoint> savepoints;
}
