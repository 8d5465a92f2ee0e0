/*
 * Holds what a self-backup download needs: the repository, progress and stop callbacks, the backup
 * and savepoint to read, and the local file to write. The constructor sets every field.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Downloads a self-backup savepoint from the repository into a local file.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class GetSelfBackupRequest {
    private PluginBackupRepository repository;
    @ToString.Exclude
    private ProgressListener progressListener;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;
    private String backupUuid;
    private String savepointUuid;
    /**
     * A plain File reference; this class neither checks it nor creates it.
     */
    private File targetFile;

    /**
     * Unlike the upload request, it carries no metadata and names a savepoint as well as the
     * backup.
     */
    public GetSelfBackupRequest(PluginBackupRepository repository, ProgressListener progressListener, StopCheckCallback stopCheckCallback,
                                String backupUuid, String savepointUuid, File targetFile) {
        this.repository = repository;
        this.progressListener = progressListener;
        this.stopCheckCallback = stopCheckCallback;
        this.backupUuid = backupUuid;
        this.savepointUuid = savepointUuid;
        this.targetFile = targetFile;
    }
}
