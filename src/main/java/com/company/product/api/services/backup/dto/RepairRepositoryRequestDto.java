/*
 * Options for a repository repair, set through chained Lombok setters.
 */
package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Repairs a repository, or only one of its backup objects when backupObjectId is set.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepairRepositoryRequestDto {
    private Long repositoryId;
    /**
     * Boxed Long, so it can be left null.
     */
    private Long backupObjectId;
    /**
     * These primitive boolean flags default to false, so any option that is not set is off.
     */
    private boolean overwriteRepositoryMetadata;
    private boolean overwriteRecoveredBackupObject;
    private boolean deleteNonRecoverableObject;
    private boolean verifyBackupObject;
}
