/*
 * Adds datastore totals to the shared report summary. The primitive longs default to zero.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The totals of a datastore capacity report; capacity in bytes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringDatastoreCapacitySummaryDto extends MonitoringReportSummaryDto {
    private long countDatastores;
    private long capacity;
    /**
     * Stored separately from capacity. Setting one does not update the other, so set both
     * together.
     */
    private String capacityPrettyBytes;
    private long countVms;
}
