/*
 * Savepoint update request, filled through chained setters.
 */
package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * New retention and description of a savepoint.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateSavePointRequestDto {
    public enum PROTECTED_POLICY {
        USE_JOB_RETENTION, PROTECT_UNTIL, KEEP_FOREVER
    }

    private Long savePointId;
    private PROTECTED_POLICY protectedPolicy;
    /**
     * A Joda DateTime, left null when not set.
     */
    private DateTime expired;
    private String description;
}
