/*
 * Holds the options of a repository repair: three switches set by the constructor, the usual
 * progress and stop callbacks, and an optional backup object uuid.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryRepairRequest {
    private PluginBackupRepository repository;
    @ToString.Exclude
    private ProgressListener progressListener;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;
    /**
     * These three primitives are fixed at construction but can still be changed through their
     * setters.
     */
    private boolean overwriteRepositoryMetadata;
    private boolean overwriteRecoveredBackupObject;
    private boolean deleteNonRecoverableObject;
    /** Limits the repair to one backup object; null repairs the whole repository. */
    private String backupObjectUuid;

    /**
     * Leaves backupObjectUuid null, so the repair covers the whole repository unless
     * setBackupObjectUuid is called afterwards.
     */
    public RepositoryRepairRequest(PluginBackupRepository repository, ProgressListener progressListener, StopCheckCallback stopCheckCallback,
                                   boolean overwriteRepositoryMetadata, boolean overwriteRecoveredBackupObject, boolean deleteNonRecoverableObject) {
        this.repository = repository;
        this.progressListener = progressListener;
        this.stopCheckCallback = stopCheckCallback;
        this.overwriteRepositoryMetadata = overwriteRepositoryMetadata;
        this.overwriteRecoveredBackupObject = overwriteRecoveredBackupObject;
        this.deleteNonRecoverableObject = deleteNonRecoverableObject;
    }
}
