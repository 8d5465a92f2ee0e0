/*
 * Extends the shared backup object with this VM's savepoints, typed to the Nutanix savepoint so
 * callers reach its hardware fields without casting.
 */
package com.company.product.api.plugin.plugins.nutanix.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup of an AHV VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NutanixPluginBackupObject extends AbstractPluginBackupObject {

    /**
     * Null until set; no empty list is created by default.
     */
    private List<NutanixPluginSavepoint> savepoints;
}
