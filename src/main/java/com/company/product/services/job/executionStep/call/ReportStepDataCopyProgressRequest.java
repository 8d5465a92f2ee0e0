/*
 * Request object for reporting data-copy progress of one job execution step. Lombok generates
 * getters, equals, hashCode, toString and setters that return this, so a request is built by
 * chaining setters.
 */
package com.company.product.services.job.executionStep.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportStepDataCopyProgressRequest {
    private JobExecutionStep jobExecutionStep;
    private Long speed;
    private Long dataTransferred;
    private Long dataTransferredUncompressed;
    private Long dataTransferredLastRetry;
    private Long dataTransferredUncompressedLastRetry;
    private Long duration;
    private Long bandwidthLimit;
}
