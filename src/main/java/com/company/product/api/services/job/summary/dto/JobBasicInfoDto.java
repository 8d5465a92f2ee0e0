/*
 * Short summary of a job for lists, filled through chained setters. The two status enums mirror
 * other enums by ordinal, so their constants must keep their order and new ones cannot go in the
 * middle.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class JobBasicInfoDto {

    /**
     * Same constants in the same order as the job's status, which is read by ordinal.
     */
    public enum JOB_STATUS {
        OK, FAILED, RUNNING, STOPPED
    }

    /**
     * Same constants in the same order as the state of a job execution, which is read by ordinal.
     */
    public enum JOB_LAST_RUN_STATUS {
        CREATED, RUNNING, STOPPED, FAILED, SUCCEEDED
    }

    private ApiConstants.HvType hvType;
    private Long id;
    private JOB_STATUS jobStatus;
    private ApiConstants.JOB_TYPE jobType;
    private boolean disabled;
    /**
     * From here on the fields are object types and stay null until set.
     */
    private Integer jobPriority;
    private DateTime lastRunDate;
    private Long lastRunSpeed;
    private JOB_LAST_RUN_STATUS lastRunStatus;
    private String name;
}
