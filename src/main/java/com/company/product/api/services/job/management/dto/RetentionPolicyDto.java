/*
 * Holds retention counts for days, weeks, months, years, immutable copies and a maximum, plus a
 * custom count and type, a mode enum and a schedule retention type.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RetentionPolicyDto {
    /**
     * All counts are boxed Integers, so unset ones are null, not zero.
     */
    private Integer customKeepSavepointCount;
    private String customKeepSavepointType;
    private Long id;
    private Integer keepDayCount;
    private Integer keepImmutableCount;
    private Integer keepMonthCount;
    private Integer keepWeekCount;
    private Integer keepYearCount;
    private Integer maxCount;
    private ApiConstants.SAVEPOINT_RETENTION_MODE retentionMode;
    private String scheduleRetentionType;
}
