/*
 * Ties a schedule to its job through policyId and policyName. The every field is a boxed Integer
 * and can be null. Start time, end time and timezone are Strings.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A schedule of a job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PolicyScheduleDto {
    private Long id;
    private Long policyId;
    private String policyName;
    private String name;
    private boolean enabled;
    private String type;
    private Integer every;
    private String startTime;
    private String endTime;
    private String timezone;
    private String tenantId;
}
