/*
 * Pairs a type with an hvType and adds policyCount, a primitive int that reads 0 when never set,
 * plus a tenantId String.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A kind of job that policies are made from: its job type and hypervisor type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PolicyTemplateDto {
    private String type;
    private String hvType;
    private int policyCount;
    private String tenantId;
}
