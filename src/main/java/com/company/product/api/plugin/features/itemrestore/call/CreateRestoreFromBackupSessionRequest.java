/*
 * Carries the parameters for opening a restore session. The repository, backup uuid and savepoint
 * uuid come from a constructor, and the source, proxy transporter and source type can be set later
 * through setters that return this.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Opens a restore session on a savepoint of a backup object. The source is the transporter that
 * mounts it; null lets the repository's transporter do it.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class CreateRestoreFromBackupSessionRequest {
    private PluginBackupRepository repository;
    private String backupUuid;
    private String savepointUuid;
    private TransporterHostInfo source;
    /**
     * No constructor sets these two fields, so they stay null until their setters are called.
     */
    private TransporterHostInfo proxyTransporterHostInfo;
    private AbstractPluginBackupObject.SOURCE_TYPE sourceType;

    public CreateRestoreFromBackupSessionRequest(PluginBackupRepository repository, String backupUuid, String savepointUuid) {
        this.repository = repository;
        this.backupUuid = backupUuid;
        this.savepointUuid = savepointUuid;
    }

    /**
     * Calls the three-argument constructor first, so the shared fields are set in one place, then
     * adds the source. Passing null gives the same state as the shorter constructor.
     */
    public CreateRestoreFromBackupSessionRequest(PluginBackupRepository repository, String backupUuid, String savepointUuid, TransporterHostInfo source) {
        this(repository, backupUuid, savepointUuid);
        this.source = source;
    }
}
