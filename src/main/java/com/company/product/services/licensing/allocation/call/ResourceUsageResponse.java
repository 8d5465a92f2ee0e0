/*
 * Read-only result holding sixteen string collections of used resources: ten general categories,
 * then three for RTR and three for monitoring, each of those triples covering tenant hosts, hosts
 * and VMs. Values arrive only through the single constructor and leave only through getters, with
 * no derived totals or validation.
 */
package com.company.product.services.licensing.allocation.call;

import java.util.Collection;

public class ResourceUsageResponse {
    private Collection<String> usedTenantHosts;
    private Collection<String> usedHosts;
    private Collection<String> usedVms;
    private Collection<String> usedEc2Instances;
    private Collection<String> usedPhysicalServers;
    private Collection<String> usedPhysicalWorkstations;
    private Collection<String> usedMiscellaneous;
    private Collection<String> usedOffice365Users;
    private Collection<String> usedOracleDatabases;
    private Collection<String> usedTotalNasSize;
    private Collection<String> usedTenantHostsForRtr;
    private Collection<String> usedHostsForRtr;
    private Collection<String> usedVmsForRtr;
    private Collection<String> usedTenantHostsForMonitoring;
    private Collection<String> usedHostsForMonitoring;
    private Collection<String> usedVmsForMonitoring;

    /**
     * All sixteen parameters share the type Collection<String>, so the compiler cannot catch two
     * arguments passed in the wrong order. The order here is the contract: general categories,
     * then RTR, then monitoring, with each value landing in the field of the same name.
     */
    public ResourceUsageResponse(Collection<String> usedTenantHosts, Collection<String> usedHosts, Collection<String> usedVms,
            Collection<String> usedEc2Instances, Collection<String> usedPhysicalServers, Collection<String> usedPhysicalWorkstations,
            Collection<String> usedMiscellaneous, Collection<String> usedOffice365Users, Collection<String> usedOracleDatabases,
            Collection<String> usedTotalNasSize, Collection<String> usedTenantHostsForRtr, Collection<String> usedHostsForRtr,
            Collection<String> usedVmsForRtr, Collection<String> usedTenantHostsForMonitoring, Collection<String> usedHostsForMonitoring,
            Collection<String> usedVmsForMonitoring) {
        this.usedTenantHosts = usedTenantHosts;
        this.usedHosts = usedHosts;
        this.usedVms = usedVms;
        this.usedEc2Instances = usedEc2Instances;
        this.usedPhysicalServers = usedPhysicalServers;
        this.usedPhysicalWorkstations = usedPhysicalWorkstations;
        this.usedMiscellaneous = usedMiscellaneous;
        this.usedOffice365Users = usedOffice365Users;
        this.usedOracleDatabases = usedOracleDatabases;
        // Total NAS size is held as a collection of strings like every other category, not as a
        // number, so no summing happens in this class.
        this.usedTotalNasSize = usedTotalNasSize;
        this.usedTenantHostsForRtr = usedTenantHostsForRtr;
        this.usedHostsForRtr = usedHostsForRtr;
        this.usedVmsForRtr = usedVmsForRtr;
        this.usedTenantHostsForMonitoring = usedTenantHostsForMonitoring;
        this.usedHostsForMonitoring = usedHostsForMonitoring;
        this.usedVmsForMonitoring = usedVmsForMonitoring;
    }

    /**
     * Getters return the stored collections themselves, so if a returned collection is mutable, a
     * caller that changes it changes what later callers see.
     */
    public Collection<String> getUsedEc2Instances() {
        return usedEc2Instances;
    }

    public Collection<String> getUsedPhysicalServers() {
        return usedPhysicalServers;
    }

    public Collection<String> getUsedPhysicalWorkstations() {
        return usedPhysicalWorkstations;
    }

    public Collection<String> getUsedMiscellaneous() {
        return usedMiscellaneous;
    }

    public Collection<String> getUsedOffice365Users() {
        return usedOffice365Users;
    }

    public Collection<String> getUsedOracleDatabases() {
        return usedOracleDatabases;
    }

    public Collection<String> getUsedTotalNasSize() {
        return usedTotalNasSize;
    }

    /**
     * Getter order differs from constructor order, so match by name, not position, when adding a
     * category.
     */
    public Collection<String> getUsedHosts() {
        return usedHosts;
    }

    public Collection<String> getUsedTenantHosts() {
        return usedTenantHosts;
    }

    public Collection<String> getUsedVms() {
        return usedVms;
    }

    /**
     * The RTR and monitoring getters each expose a separate triple of tenant hosts, hosts and VMs,
     * kept apart from the general usedTenantHosts, usedHosts and usedVms.
     */
    public Collection<String> getUsedTenantHostsForRtr() {
        return usedTenantHostsForRtr;
    }

    public Collection<String> getUsedHostsForRtr() {
        return usedHostsForRtr;
    }

    public Collection<String> getUsedVmsForRtr() {
        return usedVmsForRtr;
    }

    public Collection<String> getUsedTenantHostsForMonitoring() {
        return usedTenantHostsForMonitoring;
    }

    public Collection<String> getUsedHostsForMonitoring() {
        return usedHostsForMonitoring;
    }

    public Collection<String> getUsedVmsForMonitoring() {
        return usedVmsForMonitoring;
    }
}
