/*
 * Marks the verification of one backup object as a resume rather than a fresh start. It only
 * forwards its arguments to the base class, and its toString includes the inherited fields.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.ToString;

@ToString(callSuper = true)
public class BackupObjectResumeVerificationRequest extends BackupObjectMaintenanceRequest {

    /**
     * Takes the same five arguments, in the same order, as the start request.
     */
    public BackupObjectResumeVerificationRequest(PluginBackupRepository repository, String backupObjectUuid,
                                                 RepositoryMaintenanceRequest.MaintenanceListener maintenanceListener,
                                                 ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        super(repository, backupObjectUuid, maintenanceListener, progressListener, stopCheckCallback);
    }
}
