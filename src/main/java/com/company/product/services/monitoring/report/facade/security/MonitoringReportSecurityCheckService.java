/*
 * Decides whether a monitoring report DTO may be saved by counting stored reports of the same type
 * through the report service and checking that count against a fixed limit.
 */
package com.company.product.services.monitoring.report.facade.security;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.monitoring.report.core.MonitoringReportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("MonitoringReportSecurityCheckService")
public class MonitoringReportSecurityCheckService {

    @Autowired
    private MonitoringReportService monitoringReportService;

    /**
     * The check only limits how many reports there are; it does not look at the caller.
     */
    public <T extends MonitoringReportDto> boolean canSave(T monitoringReportDto) {

        // Counts only reports of the DTO's own hvType, after converting it to the HvType constant,
        // so each type has its own limit.
        Integer totalCount = monitoringReportService.getMonitoringReportCount(DtoHelperService.convertTo(CommonConstants.HvType.class, monitoringReportDto.getHvType()));
        // With a limit of 100, a new report is accepted while 99 or fewer of its type exist; at
        // 100 it is refused unless it has a vid.
        Integer defaultLimit = 100;
        //new reports are allowed below the limit, existing ones (with a vid) can always be saved
        return (totalCount < defaultLimit || monitoringReportDto.getVid() != null);
    }
}
