/*
 * Request to delete a report group, identified by vid and hypervisor type.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportDeleteGroupDto {
    private String vid;
    /**
     * A Boolean wrapper, so Lombok generates getIsDeleteReport() and setIsDeleteReport(), and null
     * is possible.
     */
    private Boolean isDeleteReport;
    private ApiConstants.HvType hvType;
}
