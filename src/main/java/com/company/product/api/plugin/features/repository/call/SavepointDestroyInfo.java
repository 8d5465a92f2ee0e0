/*
 * Pairs one savepoint uuid with its check state for a DestroyBackupSavepointsRequest; the
 * constructor sets both fields.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class SavepointDestroyInfo {
    private String uuid;
    /**
     * Uses RepositoryConstants.SAVEPOINT_STATE, not the listener's own STATE enum.
     */
    private RepositoryConstants.SAVEPOINT_STATE checkState;

    public SavepointDestroyInfo(String uuid, RepositoryConstants.SAVEPOINT_STATE checkState) {
        this.uuid = uuid;
        this.checkState = checkState;
    }
}
