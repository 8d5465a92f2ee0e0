/*
 * Adds five counts to the shared report summary. All are primitive longs, so an unset count reads
 * as zero and cannot be told apart from a real zero.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The totals of an infrastructure report.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringInfrastructureOverviewSummaryDto extends MonitoringReportSummaryDto {
    private long countVCenters;
    private long countDataCenters;
    private long countClusters;
    private long countHosts;
    private long countVms;
}
