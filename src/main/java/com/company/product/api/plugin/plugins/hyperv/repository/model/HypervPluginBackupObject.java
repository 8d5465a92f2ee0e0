/*
 * Adds a list of Hyper-V savepoints to the shared backup object; the list is null until set, not
 * empty.
 */
package com.company.product.api.plugin.plugins.hyperv.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup of a Hyper-V VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HypervPluginBackupObject extends AbstractPluginBackupObject {

    private List<HypervPluginSavepoint> savepoints;
}
