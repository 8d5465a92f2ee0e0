/*
 * Names one backup object and the savepoints to remove from it, each paired with a
 * SAVEPOINT_STATE, together with progress and stop callbacks.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class DestroyBackupSavepointsRequest {
    private PluginBackupRepository repository;
    @ToString.Exclude
    private ProgressListener progressListener;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;
    private String backupObjectUuid;
    /**
     * The list is kept as passed, not copied, so changing it afterwards changes the request.
     */
    private List<SavepointDestroyInfo> savepoints;

    /**
     * Used with RepositoryService.destroyBackupSavepoints, which also takes the source type as a
     * separate argument.
     */
    public DestroyBackupSavepointsRequest(PluginBackupRepository repository, ProgressListener progressListener, StopCheckCallback stopCheckCallback,
                                          String backupObjectUuid, List<SavepointDestroyInfo> savepoints) {
        this.repository = repository;
        this.progressListener = progressListener;
        this.stopCheckCallback = stopCheckCallback;
        this.backupObjectUuid = backupObjectUuid;
        this.savepoints = savepoints;
    }
}
