/*
 * Holds plain values. The enabled flag is a primitive boolean that reads false when never set, and
 * tenantId is a String, not a number.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A job, as a protection policy.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProtectionPolicyDto {
    private Long id;
    private String name;
    private String type;
    private String hvType;
    private boolean enabled;
    private String optionsSummary;
    private String tenantId;
}
