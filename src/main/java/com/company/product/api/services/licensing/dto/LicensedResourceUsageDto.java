/*
 * Names, for each kind of licensed workload, of the things that use units, with parallel field
 * groups for Rtr and Monitoring. It has a no-argument and an all-argument constructor. The
 * all-argument one takes all eighteen fields in declaration order, so reordering fields of the
 * same type silently changes what positional callers set.
 */
package com.company.product.api.services.licensing.dto;

import java.util.Collection;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Names of the hosts and workloads that use license units, by kind.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class LicensedResourceUsageDto {
    private Collection<String> usedHosts;
    private Collection<String> usedTenantHosts;
    /**
     * Unlike the neighbouring name collections, this is a map from String to Integer totals; the
     * Rtr and Monitoring groups have matching maps.
     */
    private Map<String, Integer> usedHostsTotalInfo;
    private Collection<String> usedVms;
    private Collection<String> usedEc2Instances;
    private Collection<String> usedPhysicalServers;
    private Collection<String> usedPhysicalWorkstations;
    private Collection<String> usedOffice365Users;
    private Collection<String> usedOracleDatabases;
    private Collection<String> usedTotalNasSize;
    private Collection<String> usedHostsForRtr;
    private Collection<String> usedTenantHostsForRtr;
    private Map<String, Integer> usedHostsTotalInfoForRtr;
    private Collection<String> usedVmsForRtr;
    private Collection<String> usedHostsForMonitoring;
    private Collection<String> usedTenantHostsForMonitoring;
    private Map<String, Integer> usedHostsTotalInfoForMonitoring;
    private Collection<String> usedVmsForMonitoring;
}
