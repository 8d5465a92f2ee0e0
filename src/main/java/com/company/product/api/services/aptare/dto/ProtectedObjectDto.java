/*
 * Links a source, given by sourceVid and name, to its policy, given by policyId and policyName,
 * within a tenantId.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A source of a job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProtectedObjectDto {
    private Long policyId;
    private String policyName;
    private String sourceVid;
    private String name;
    private String tenantId;
}
