/*
 * Pairs a machine's name and vid with its host's name and vid. socketCount is boxed, so null marks
 * a count that was never set.
 */
package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A monitored machine of a protection report with its host and the sockets of that host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportProtectionHostDto {
    private String hostName;
    private String hostVid;
    private String vmName;
    private String vmVid;
    private Integer socketCount;
}
