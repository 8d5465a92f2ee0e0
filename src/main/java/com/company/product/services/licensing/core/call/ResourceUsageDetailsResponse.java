/*
 * Lists which resources are in use, by identifier string, across hosts, tenant hosts, VMs and the
 * other unit kinds, plus per-host totals. Hosts, tenant hosts, VMs and totals are repeated as
 * separate groups for Rtr and for Monitoring. All fields are final and set once through one
 * 18-argument constructor, and the class offers only getters. Collections and maps are kept as
 * passed, so any copying or null handling belongs to the caller.
 */
package com.company.product.services.licensing.core.call;

import java.util.Collection;
import java.util.Map;

public class ResourceUsageDetailsResponse {
    private final Collection<String> usedHosts;
    private final Collection<String> usedTenantHosts;
    private final Collection<String> usedVms;
    private final Collection<String> usedEc2Instances;
    private final Collection<String> usedPhysicalServers;
    private final Collection<String> usedPhysicalWorkstations;
    private final Collection<String> usedOffice365Users;
    private final Collection<String> usedOracleDatabases;
    /**
     * Unlike ResourceUsageSummaryResponse.totalNasSize, which is a long, this is a
     * Collection<String>, so readers get entries rather than a single total.
     */
    private final Collection<String> usedTotalNasSize;
    /**
     * Maps a string key to an Integer count. Because the values are boxed, get on a missing key
     * returns null rather than 0, and unboxing that result throws NullPointerException.
     */
    private final Map<String, Integer> usedHostsTotalInfo;

    /**
     * The fields in each group list the total map first, but the constructor takes the map last in
     * its group, so field order is no guide to argument order.
     */
    private final Map<String, Integer> usedHostsTotalInfoForRtr;
    private final Collection<String> usedHostsForRtr;
    private final Collection<String> usedTenantHostsForRtr;
    private final Collection<String> usedVmsForRtr;

    private final Map<String, Integer> usedHostsTotalInfoForMonitoring;
    private final Collection<String> usedHostsForMonitoring;
    private final Collection<String> usedTenantHostsForMonitoring;
    private final Collection<String> usedVmsForMonitoring;

    /**
     * Argument order is usedHosts through usedHostsTotalInfo in positions 1 to 10, then
     * usedHostsForRtr, usedTenantHostsForRtr, usedVmsForRtr and usedHostsTotalInfoForRtr in
     * positions 11 to 14, then the same four for Monitoring in positions 15 to 18. Fifteen
     * arguments are Collection<String> and three are Map<String, Integer>, so putting two values
     * in each other's slots, such as usedVms and usedVmsForRtr, still compiles and returns each
     * list from the other getter.
     */
    public ResourceUsageDetailsResponse(Collection<String> usedHosts,
                                        Collection<String> usedTenantHosts,
                                        Collection<String> usedVms,
                                        Collection<String> usedEc2Instances,
                                        Collection<String> usedPhysicalServers,
                                        Collection<String> usedPhysicalWorkstations,
                                        Collection<String> usedOffice365Users,
                                        Collection<String> usedOracleDatabases,
                                        Collection<String> usedTotalNasSize,
                                        Map<String, Integer> usedHostsTotalInfo,
                                        Collection<String> usedHostsForRtr,
                                        Collection<String> usedTenantHostsForRtr,
                                        Collection<String> usedVmsForRtr,
                                        Map<String, Integer> usedHostsTotalInfoForRtr,
                                        Collection<String> usedHostsForMonitoring,
                                        Collection<String> usedTenantHostsForMonitoring,
                                        Collection<String> usedVmsForMonitoring,
                                        Map<String, Integer> usedHostsTotalInfoForMonitoring) {
        this.usedHosts = usedHosts;
        this.usedTenantHosts = usedTenantHosts;
        this.usedVms = usedVms;
        this.usedEc2Instances = usedEc2Instances;
        this.usedPhysicalServers = usedPhysicalServers;
        this.usedPhysicalWorkstations = usedPhysicalWorkstations;
        this.usedOffice365Users = usedOffice365Users;
        this.usedOracleDatabases = usedOracleDatabases;
        this.usedTotalNasSize = usedTotalNasSize;
        this.usedHostsTotalInfo = usedHostsTotalInfo;
        this.usedHostsForRtr = usedHostsForRtr;
        this.usedTenantHostsForRtr = usedTenantHostsForRtr;
        this.usedVmsForRtr = usedVmsForRtr;
        this.usedHostsTotalInfoForRtr = usedHostsTotalInfoForRtr;
        this.usedHostsForMonitoring = usedHostsForMonitoring;
        this.usedTenantHostsForMonitoring = usedTenantHostsForMonitoring;
        this.usedVmsForMonitoring = usedVmsForMonitoring;
        this.usedHostsTotalInfoForMonitoring = usedHostsTotalInfoForMonitoring;

    }

    /**
     * Getters run in a different order from the fields and constructor arguments, so match each
     * one by name, not by position, when adding a group.
     */
    public Collection<String> getUsedOffice365Users() {
        return usedOffice365Users;
    }

    public Collection<String> getUsedEc2Instances() {
        return usedEc2Instances;
    }

    public Collection<String> getUsedPhysicalServers() {
        return usedPhysicalServers;
    }

    public Collection<String> getUsedPhysicalWorkstations() {
        return usedPhysicalWorkstations;
    }

    public Collection<String> getUsedOracleDatabases() {
        return usedOracleDatabases;
    }

    public Collection<String> getUsedTotalNasSize() {
        return usedTotalNasSize;
    }

    public Collection<String> getUsedTenantHosts() {
        return usedTenantHosts;
    }

    public Collection<String> getUsedHosts() {
        return this.usedHosts;
    }

    public Collection<String> getUsedVms() {
        return this.usedVms;
    }

    public Map<String, Integer> getUsedHostsTotalInfo() {
        return usedHostsTotalInfo;
    }


    public Collection<String> getUsedHostsForRtr() {
        return usedHostsForRtr;
    }

    public Collection<String> getUsedTenantHostsForRtr() {
        return usedTenantHostsForRtr;
    }

    public Collection<String> getUsedVmsForRtr() {
        return usedVmsForRtr;
    }

    public Map<String, Integer> getUsedHostsTotalInfoForRtr() {
        return usedHostsTotalInfoForRtr;
    }

    public Map<String, Integer> getUsedHostsTotalInfoForMonitoring() {
        return usedHostsTotalInfoForMonitoring;
    }

    public Collection<String> getUsedHostsForMonitoring() {
        return usedHostsForMonitoring;
    }

    public Collection<String> getUsedTenantHostsForMonitoring() {
        return usedTenantHostsForMonitoring;
    }

    public Collection<String> getUsedVmsForMonitoring() {
        return usedVmsForMonitoring;
    }

}
