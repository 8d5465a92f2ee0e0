/*
 * Holds one vCenter's counts and resources. memoryGB and capacityTB are integral longs, so they
 * hold whole units only.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A vCenter row of an infrastructure report.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportVCenterServerDto {
    private String name;
    private int countDataCenters;
    private int countClusters;
    private int countVms;
    private int countHosts;
    private double cpuGHz;
    private long memoryGB;
    /**
     * Set on its own: nothing here derives it from memoryGB, so the two are kept in step only by
     * whoever fills the row.
     */
    private String memoryPrettyBytes;
    private long capacityTB;
    private String capacityPrettyBytes;
}
