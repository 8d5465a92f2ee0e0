/*
 * Names the repository, backup object and savepoint to lock, plus the retention time; the
 * constructor sets all four fields.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Makes a savepoint's objects immutable until the retention time, in milliseconds since the epoch.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class SetObjectLockRequest {
    private PluginBackupRepository repository;
    private String backupObjectUuid;
    private String savepointUuid;
    /**
     * A primitive long, so it is never null; for example, 1000 means one second after the epoch.
     */
    private long retentionTimestamp;

    public SetObjectLockRequest(PluginBackupRepository repository, String backupObjectUuid, String savepointUuid, long retentionTimestamp) {
        this.repository = repository;
        this.backupObjectUuid = backupObjectUuid;
        this.savepointUuid = savepointUuid;
        this.retentionTimestamp = retentionTimestamp;
    }
}
