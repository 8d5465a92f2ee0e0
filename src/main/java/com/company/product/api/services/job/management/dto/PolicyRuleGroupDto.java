/*
 * Combines a rule array under one allCondition flag; hvType is a String here, though other DTOs
 * use the HvType enum.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The rules that select the objects of a site recovery action by policy.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PolicyRuleGroupDto {
    private Long id;
    private boolean allCondition;
    /**
     * A primitive boolean named with is, so Lombok generates isMonitoring() and setMonitoring().
     */
    private boolean isMonitoring;
    private String hvType;
    private PolicyRuleDto[] policyRules;
}
