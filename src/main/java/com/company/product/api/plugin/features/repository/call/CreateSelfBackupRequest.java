/*
 * Holds everything one self-backup upload needs: the target repository, progress and stop
 * callbacks, the backup uuid, the local file path, two creation strings and a metadata blob. The
 * single constructor sets all of them.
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
 * Uploads a self-backup file of the management server into the repository.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class CreateSelfBackupRequest {
    private PluginBackupRepository repository;
    @ToString.Exclude
    private ProgressListener progressListener;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;
    private String backupUuid;
    private String filePath;
    /**
     * Both this and formattedCreated are plain strings that this class passes through without
     * parsing.
     */
    private String created;
    private String formattedCreated;
    /**
     * Left out of toString along with the callbacks, so the byte array is never printed.
     */
    @ToString.Exclude
    private byte[] metadata;

    /**
     * The array is stored as given, not copied, so later changes made by the caller show through.
     */
    public CreateSelfBackupRequest(PluginBackupRepository repository, ProgressListener progressListener, StopCheckCallback stopCheckCallback,
                                   String backupUuid, String filePath, String created, String formattedCreated, byte[] metadata) {
        this.repository = repository;
        this.progressListener = progressListener;
        this.stopCheckCallback = stopCheckCallback;
        this.backupUuid = backupUuid;
        this.filePath = filePath;
        this.created = created;
        this.formattedCreated = formattedCreated;
        this.metadata = metadata;
    }
}
