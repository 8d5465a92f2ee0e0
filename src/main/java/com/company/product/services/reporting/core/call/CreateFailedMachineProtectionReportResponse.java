package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.Getter;

/**
 * The data transfer object for failed machine protection report generation response.
 */
public class CreateFailedMachineProtectionReportResponse {
    /**
     * Generated report.
     */
    @Getter
    private final GeneratedReport report;

    /**
     * Count of failed machines by hypervisor type.
     */
    @Getter
    private final int countMapHvTypeFailedVm;


    /**
     * Both fields are final, so a response is fixed once built. The report is held by reference.
     */
    public CreateFailedMachineProtectionReportResponse(GeneratedReport report, int countMapHvTypeFailedVm) {
        this.report = report;
        this.countMapHvTypeFailedVm = countMapHvTypeFailedVm;
    }
}
