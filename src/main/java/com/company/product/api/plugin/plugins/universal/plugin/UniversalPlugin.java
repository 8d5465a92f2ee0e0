/*
 * Plugin interface that hands out four services through getters, so callers reach transporter,
 * repository, export and tape operations from one plugin object.
 */
package com.company.product.api.plugin.plugins.universal.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;

/**
 * Services that belong to no hypervisor: transporters, backup repositories, backup export and tape.
 */
public interface UniversalPlugin extends Plugin {

    TransporterService getTransporterService();

    /**
     * Returns a RepositoryService, although the getter's name is longer than its type's name, so
     * look for it under getBackupRepositoryService.
     */
    RepositoryService getBackupRepositoryService();

    ExportBackupService getExportBackupService();

    TapeService getTapeService();
}
