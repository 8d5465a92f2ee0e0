/*
 * Reports a merge outcome as one of three constants with a free-text message; the response is null
 * until set.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of merging one job into another, with the reason when it failed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MergeJobResponseDto {

    public enum MERGE_JOB_RESPONSE {
        SUCCESS, FAILED, PENDING
    }

    private MERGE_JOB_RESPONSE response;
    private String message;
}
