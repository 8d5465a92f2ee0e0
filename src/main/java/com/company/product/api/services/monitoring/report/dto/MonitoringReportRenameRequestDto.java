/*
 * Request to give the report identified by vid and hypervisor type a new name.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportRenameRequestDto {
    private String vid;
    private ApiConstants.HvType hvType;
    private String name;
}
