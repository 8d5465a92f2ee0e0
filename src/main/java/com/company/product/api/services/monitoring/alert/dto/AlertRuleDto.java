/*
 * One threshold rule of a template: a condition, a value and a time with its unit, a counter type
 * from VmwareMntConstants.METRIC, a metric unit, an active flag and an id.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AlertRuleDto {
    private String condition;
    private String conditionTimeUnit;
    private Double conditionVal;
    private VmwareMntConstants.METRIC counterType;
    private String metricUnit;
    /**
     * A Boolean wrapper, so Lombok generates getActive(), not isActive(), and the value may be
     * null.
     */
    private Boolean active;
    private Integer conditionTime;
    private Long id;
}
