package com.company.product.api.plugin.features.datastorage.model;

/**
 * Where backups are kept: a backup repository or a tape cartridge location.
 */
public interface PluginBackupDataStorage {
}
