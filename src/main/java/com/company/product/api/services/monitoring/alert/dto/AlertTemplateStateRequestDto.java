/*
 * Request to switch a single template, identified by vid and hypervisor type, to a new
 * MONITORING_ALERT_STATE.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplateStateRequestDto {
    private String vid;
    private ApiConstants.HvType hvType;
    private ApiConstants.MONITORING_ALERT_STATE state;
}
