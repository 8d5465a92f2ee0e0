/*
 * Carries new metadata bytes for one savepoint of one backup object in a repository; the
 * constructor sets all four fields.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class UpdateSavepointMetadataRequest {
    private PluginBackupRepository repository;
    private String backupObjectUuid;
    private String savepointUuid;
    /**
     * The byte array is left out of toString and stored as passed, without copying.
     */
    @ToString.Exclude
    private byte[] metadata;

    public UpdateSavepointMetadataRequest(PluginBackupRepository repository, String backupObjectUuid, String savepointUuid, byte[] metadata) {
        this.repository = repository;
        this.backupObjectUuid = backupObjectUuid;
        this.savepointUuid = savepointUuid;
        this.metadata = metadata;
    }
}
