/*
 * Set of monitored objects, given as an array, for one hypervisor type.
 */
package com.company.product.api.services.monitoring.metric.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringDto {
    private MonitoringObjectDto[] objects;
    private ApiConstants.HvType hvType;
}
