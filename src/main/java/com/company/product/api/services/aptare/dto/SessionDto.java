/*
 * Links a run to its job by policyId and policyName. startDate and endDate are primitive longs
 * that read 0 when never set.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A run of a job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SessionDto {
    private Long id;
    private Long policyId;
    private String policyName;
    private String state;
    private long startDate;
    private long endDate;
    private String tenantId;
}
