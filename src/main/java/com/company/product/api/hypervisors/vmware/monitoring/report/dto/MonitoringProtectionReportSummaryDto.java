/*
 * Adds licence and protection totals to the shared report summary, as primitives that default to
 * zero and false.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The totals of a protection report: licences used and left (sockets, or machines with a workload licence) and the protected and unprotected machines.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringProtectionReportSummaryDto extends MonitoringReportSummaryDto {
    private long usedLicenses;
    private long availableLicenses;
    private long protectedVms;
    private long unprotectedVms;
    /**
     * A primitive boolean, so Lombok's getter is isSocketLicense. It selects which unit the
     * usedLicenses and availableLicenses counts are read in.
     */
    private boolean socketLicense;
}
