/*
 * Holds the columns of both row kinds in one bean. The int counts default to zero, while the ratio
 * and flag fields are boxed and stay null when a row leaves them unset.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A host row of an infrastructure report, or a machine row of a protection report.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportHostAllocationDto {
    private String vcName;
    private String hostName;
    private int cores;
    private int countVms;
    private int countCpus;
    private Double cpuPerVms;
    private Double cpuPerCores;
    private String vmName;
    private Boolean license;
    private Boolean involveBackupJob;
}
