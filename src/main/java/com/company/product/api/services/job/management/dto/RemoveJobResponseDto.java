/*
 * Wraps a single REMOVE_JOB_RESULT; the all-args constructor takes just that value, and the
 * no-args one leaves it null.
 */
package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of removing a job: removed, or not because the job could not be locked.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class RemoveJobResponseDto {

    public enum REMOVE_JOB_RESULT {
        OK, CANNOT_LOCK
    }

    private REMOVE_JOB_RESULT result;
}
