/*
 * Adds the file share savepoints to the shared backup object; the list stays null until a setter
 * fills it.
 */
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup of a file share.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasPluginBackupObject extends AbstractPluginBackupObject {

    private List<NasPluginSavepoint> savepoints;
}
