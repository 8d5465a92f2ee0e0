/*
 * Chainable totals of units in use per workload kind; NAS size is the one Long, the rest are
 * Integer, and all are null until set.
 */
package com.company.product.api.services.licensing.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Units in use by kind.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ResourceUsageSummaryInfo {
    private Integer vms;
    private Integer sockets;
    private Integer ec2Instances;
    private Integer physicalServers;
    private Integer physicalWorkstations;
    private Integer office365Users;
    private Integer oracleDatabases;
    private Long totalNasSize;
}
