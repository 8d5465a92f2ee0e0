/*
 * Request holder for listing savepoints to remove, filled through Lombok's chained setters.
 */
package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Which savepoints of a repository to list for removal. olderThanDays is needed for
 * SAVEPOINTS_OLDER_THAN.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectSavepointRemoveListRequestDto {
    public enum REMOVE_OPTION {
        SAVEPOINTS_OLDER_THAN, CORRUPTED_SAVEPOINTS, MISSING_SAVEPOINTS, NO_JOB_SAVEPOINTS_OLDER_THAN
    }

    private Long backupRepositoryId;
    private REMOVE_OPTION removeOption;
    /**
     * Boxed Integer, so an unset value reads as null rather than 0, and callers must handle null
     * before unboxing.
     */
    private Integer olderThanDays;
}
