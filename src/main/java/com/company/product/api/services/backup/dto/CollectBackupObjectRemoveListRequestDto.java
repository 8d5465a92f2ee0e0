/*
 * Request holder for listing backup objects to remove. Lombok generates getters and chained
 * setters that return this, so a whole request can be built in one expression.
 */
package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Which backup objects of a repository to list for removal. olderThanDays is needed for
 * NO_JOB_BACKUPS_OLDER_THAN only.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectBackupObjectRemoveListRequestDto {
    public enum REMOVE_OPTION {
        NO_JOB_BACKUPS, NO_JOB_BACKUPS_OLDER_THAN
    }

    private Long backupRepositoryId;
    private REMOVE_OPTION removeOption;
    /**
     * Boxed Integer, so an unset value reads as null rather than 0.
     */
    private Integer olderThanDays;
}
