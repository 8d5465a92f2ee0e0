/*
 * Abstract base for the two verification requests on a single backup object. The subclasses add no
 * state, so their type alone tells starting apart from resuming.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Starts or resumes the verification of one backup object.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class BackupObjectMaintenanceRequest {
    private PluginBackupRepository repository;
    private String backupObjectUuid;
    /**
     * The three callbacks are left out of toString, which then prints only the repository and the
     * uuid.
     */
    @ToString.Exclude
    private RepositoryMaintenanceRequest.MaintenanceListener maintenanceListener;
    @ToString.Exclude
    private ProgressListener progressListener;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;

    /**
     * Protected, so only subclasses build it. All five fields are set here, and each can still be
     * replaced through its chained setter.
     */
    protected BackupObjectMaintenanceRequest(PluginBackupRepository repository, String backupObjectUuid,
                                             RepositoryMaintenanceRequest.MaintenanceListener maintenanceListener,
                                             ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        this.repository = repository;
        this.backupObjectUuid = backupObjectUuid;
        this.maintenanceListener = maintenanceListener;
        this.progressListener = progressListener;
        this.stopCheckCallback = stopCheckCallback;
    }
}
