/*
 * Tracks in memory, per tenant, which licensed units each job and each tenant's monitoring uses.
 * It answers whether a job still fits a limit, reports used counts, and records the units each
 * tenant is allocated from the master license. Each add method replaces one job's entry (or one
 * monitoring entry) in a per-kind map of UsageInfo, and host socket counts go to a separate
 * per-tenant host map. Counts and checks merge entries by unit UUID through distinct, so a unit
 * shared by several jobs counts once, and socket totals look up each distinct host's last
 * remembered socket count. The monitor on the usage field guards both usage and hosts. Allocations
 * live in a concurrent map outside that lock and survive tenant disable until the tenant is
 * removed.
 */
package com.company.product.services.licensing.allocation;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.ResourceUsageResponse;
import com.company.product.services.licensing.allocation.integration.ResourceUsageInfoManagementIntegration;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.SupportData;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps which licensed units (VMs, hosts with their sockets, EC2 instances, physical machines,
 * Office 365 users, Oracle databases, file shares) each job and each tenant's monitoring uses, and
 * the units allocated to tenants. Usage is rebuilt by the compliance checks and kept in memory per
 * tenant; a unit used by several jobs counts once.
 */
@Service
public class LicensedUnitsManagementService implements TenantLifecycleAware {

    /**
     * Selects the count that getUsedCount computes. The RTR kinds count real-time replication jobs
     * only, and the monitoring kinds count monitoring entries, which are keyed by tenant id.
     */
    public enum LICENSE_RESOURCE_TYPE {
        VM, SOCKET, VM_FOR_RTR, SOCKET_FOR_RTR, VM_FOR_MONITORING, SOCKET_FOR_MONITORING, EC2_INSTANCE, PHYSICAL_SERVER,
        PHYSICAL_WORKSTATION, MISCELLANEOUS, MISC_SERVER, MISC_WORKSTATION, OFFICE365, ORACLE_DB
    }

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Per-tenant usage. This object is also the lock for every read or write of usage and hosts,
     * and usageOf creates missing tenant entries lazily.
     */
    private final TenantLocal<UsageInfo> usage = new TenantLocal<>();

    /**
     * Hosts by identifier with their last known socket count, per tenant.
     */
    private final TenantLocal<Map<String, UsedHostInfo>> hosts = new TenantLocal<>();

    /**
     * Allocation per tenant id, written without the usage lock; tenantEnable never loads one for
     * the master tenant.
     */
    private final Map<String, AllocationInfo> allocations = new ConcurrentHashMap<>();

    // ================================================================================ lifecycle

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Both maps are replaced in the same locked block, so readers that also lock see them
        // change together. Enabling a tenant that is already enabled discards the usage it had
        // gathered.
        synchronized (usage) {
            usage.set(request.getTid(), new UsageInfo());
            hosts.set(request.getTid(), new HashMap<>());
        }
        LicenseAllocationInfo lai = request.getLicenseAllocationInfo();
        if (lai != null && !MultitenancyInfoService.isMasterTenant(request.getTid())) {
            allocations.put(request.getTid(), new AllocationInfo(lai.getAllocated(), lai.getAllocatedProtectedVms(),
                    lai.getAllocatedEc2Instances(), lai.getAllocatedPhysicalServers(), lai.getAllocatedPhysicalWorkstations(),
                    lai.getAllocatedOffice365Users(), lai.getAllocatedOracleDatabases(), lai.getAllocatedTotalNasSize(),
                    lai.getAllocatedForRtr(), lai.getAllocatedProtectedVmsForRtr(), lai.getAllocatedForMonitoring()));
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Usage is dropped but the allocation is kept, so a disabled tenant still counts in sum
        // and therefore in allocateUnits until tenantRemove.
        synchronized (usage) {
            usage.remove(request.getTid());
            hosts.remove(request.getTid());
        }
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        allocations.remove(request.getTid());
    }

    // ================================================================================ job and monitoring usage

    /**
     * Hands the job's usage to the integration of its hypervisor, which records it by kind.
     */
    public void addJobState(AddJobStateRequest request) {
        integrationLocatorService.getIntegrations(ResourceUsageInfoManagementIntegration.class).get(request.getHvType()).addJobResourceUsage(request);
    }

    /**
     * Removes the job from all twelve job-keyed unit maps and from the NAS map; monitoring maps
     * are keyed by tenant id and are left alone. Hosts remembered for the job stay in the host map
     * but stop counting, because socket counts only read hosts still listed in a unit map.
     */
    public void removeJobState(Long jobId) {
        synchronized (usage) {
            UsageInfo ui = current();
            for (Map<Long, ?> map : jobMaps(ui)) {
                map.remove(jobId);
            }
            // jobToNas is handled separately because its values are UsedNasInfo collections, which
            // do not fit the type of jobMaps.
            ui.getJobToNas().remove(jobId);
        }
    }

    /**
     * Clears the job usage of the current tenant only. Monitoring maps and remembered host socket
     * counts are kept.
     */
    public void resetAllJobStates() {
        synchronized (usage) {
            UsageInfo ui = current();
            for (Map<Long, ?> map : jobMaps(ui)) {
                map.clear();
            }
            ui.getJobToNas().clear();
        }
    }

    /**
     * Clears only the current tenant's monitoring maps; job usage is untouched.
     */
    public void resetAllMonitoringStates() {
        synchronized (usage) {
            current().getMonitoringToVm().clear();
            current().getMonitoringToHost().clear();
        }
    }

    /**
     * VMs of a real-time replication job are counted apart from the VMs of other jobs.
     */
    public void addSharedVmUsage(Long jobId, Collection<LicensedUnitIdentifier> items, @N Job.TYPE jobType) {
        // An RTR job's VMs go to the RTR map, and every other type, null included, goes to the
        // ordinary VM map. The call replaces the job's earlier list rather than merging with it.
        synchronized (usage) {
            put(isRtr(jobType) ? current().getJobToVmForRtr() : current().getJobToVm(), jobId, items);
        }
    }

    public void addHostUsage(Long jobId, @N Collection<UsedHostInfo> usedHosts, @N Job.TYPE jobType) {
        synchronized (usage) {
            // Hosts are remembered first, so their socket counts are known by the time their ids
            // land in the job's host map.
            List<LicensedUnitIdentifier> ids = rememberHosts(usedHosts);
            put(isRtr(jobType) ? current().getJobToHostForRtr() : current().getJobToHost(), jobId, ids);
        }
    }

    /**
     * The entry is keyed by tenantId but written into the current tenant's usage, so tenantId only
     * selects the entry, not which tenant's usage is changed.
     */
    public void addMonitoredVmItemsUsage(Long tenantId, Collection<LicensedUnitIdentifier> items) {
        synchronized (usage) {
            put(current().getMonitoringToVm(), tenantId, items);
        }
    }

    /**
     * Works like addMonitoredVmItemsUsage, but the hosts' socket counts are remembered too; a null
     * collection stores an empty entry.
     */
    public void addMonitoringHostUsage(Long tenantId, @N Collection<UsedHostInfo> usedHosts) {
        synchronized (usage) {
            put(current().getMonitoringToHost(), tenantId, rememberHosts(usedHosts));
        }
    }

    public void addPhysicalServerUsage(Long jobId, Collection<LicensedUnitIdentifier> items) {
        synchronized (usage) {
            put(current().getJobToPhysicalServer(), jobId, items);
        }
    }

    public void addPhysicalWorkstationUsage(Long jobId, Collection<LicensedUnitIdentifier> items) {
        synchronized (usage) {
            put(current().getJobToPhysicalWorkstation(), jobId, items);
        }
    }

    public void addMiscellaneousUsage(Long jobId, Collection<LicensedUnitIdentifier> items) {
        synchronized (usage) {
            put(current().getJobToMiscellaneous(), jobId, items);
        }
    }

    public void addMiscServerUsage(Long jobId, Collection<LicensedUnitIdentifier> items) {
        synchronized (usage) {
            put(current().getJobToMiscServer(), jobId, items);
        }
    }

    public void addMiscWorkstationUsage(Long jobId, Collection<LicensedUnitIdentifier> items) {
        synchronized (usage) {
            put(current().getJobToMiscWorkstation(), jobId, items);
        }
    }

    public void addOffice365UserUsage(Long jobId, Collection<LicensedUnitIdentifier> items) {
        synchronized (usage) {
            put(current().getJobToOffice365User(), jobId, items);
        }
    }

    public void addOracleDatabaseUsage(Long jobId, Collection<LicensedUnitIdentifier> items) {
        synchronized (usage) {
            put(current().getJobToOracleDatabase(), jobId, items);
        }
    }

    public void addNasUsage(Long jobId, @N Collection<UsedNasInfo> items) {
        synchronized (usage) {
            // A null collection stores an empty list, so the job stays registered with no shares.
            // The list is copied, so later changes by the caller are not seen.
            current().getJobToNas().put(jobId, items == null ? new ArrayList<>() : new ArrayList<>(items));
        }
    }

    // ================================================================================ limit checks

    /**
     * Whether the VMs of the job fit the limit together with the VMs of the other jobs.
     */
    public boolean isJobInVmLimits(Integer maxCount, Job job, Collection<LicensedUnitIdentifier> jobSources) {
        // The job's stored entry is left out and jobSources is counted in its place, so the check
        // uses the job's new VM list. Example: other jobs use {A,B} and the job now lists {B,C,D},
        // giving 4 distinct VMs, which passes when maxCount is 4. maxCount is unboxed, so it must
        // not be null.
        synchronized (usage) {
            Map<Long, Collection<LicensedUnitIdentifier>> map = isRtr(job.getType()) ? current().getJobToVmForRtr() : current().getJobToVm();
            return countWith(map, job.getId(), jobSources) <= maxCount;
        }
    }

    public boolean isJobInPhysicalServerLimits(Integer maxCount, Job job, Collection<LicensedUnitIdentifier> jobSources) {
        synchronized (usage) {
            return countWith(current().getJobToPhysicalServer(), job.getId(), jobSources) <= maxCount;
        }
    }

    public boolean isJobInPhysicalWorkstationLimits(Integer maxCount, Job job, Collection<LicensedUnitIdentifier> jobSources) {
        synchronized (usage) {
            return countWith(current().getJobToPhysicalWorkstation(), job.getId(), jobSources) <= maxCount;
        }
    }

    public boolean isJobInOffice365UserLimits(Integer maxCount, Job job, Collection<LicensedUnitIdentifier> jobSources) {
        synchronized (usage) {
            return countWith(current().getJobToOffice365User(), job.getId(), jobSources) <= maxCount;
        }
    }

    public boolean isJobInOracleDatabaseLimits(Integer maxCount, Job job, Collection<LicensedUnitIdentifier> jobSources) {
        synchronized (usage) {
            return countWith(current().getJobToOracleDatabase(), job.getId(), jobSources) <= maxCount;
        }
    }

    /**
     * Workloads are VMs, EC2 instances, physical servers and Oracle databases one each, physical
     * workstations and file share sizes converted.
     */
    public boolean isJobInWorkloadLimits(Integer maxCount, Job job, Collection<LicensedUnitIdentifier> currentlyUsedWorkloads,
                                         Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations) {
        // Each count uses the job's new list in place of its stored one. Workstations and
        // file-share bytes are converted through LicensingUtils. The NAS part is the current
        // tenant's stored usage, which includes this job's stored shares.
        synchronized (usage) {
            UsageInfo ui = current();
            int workloads = countWith(ui.getJobToWorkloadsIgnorePhysicalWorkstations(), job.getId(), currentlyUsedWorkloads);
            int workstations = countWith(ui.getJobToPhysicalWorkstation(), job.getId(), currentlyUsedPhysicalWorkstations);
            int total = workloads + LicensingUtils.convertPhysicalWorkstationsToWorkloads(workstations)
                        + LicensingUtils.convertNasToWorkloads(getUsedNasCount((String) null), true);
            return total <= maxCount;
        }
    }

    /**
     * Sockets of the hosts of the job together with the hosts of the other jobs, against the tenant
     * limit and, across all tenants, the global limit.
     */
    public boolean isJobInSocketLimits(@N Integer tenantLimit, @N Integer globalLimit, Job job, Collection<UsedHostInfo> jobHosts) {
        // The tenant check runs first and can return false on its own. The global check then adds
        // every other tenant's stored sockets with no job excluded. A null limit skips its check.
        synchronized (usage) {
            boolean rtr = isRtr(job.getType());
            // Keyed by host UUID; if jobHosts lists a host twice, the later socket count wins, and
            // these counts later override the stored ones for the same host.
            Map<String, Integer> jobSockets = new HashMap<>();
            for (UsedHostInfo host : jobHosts) {
                jobSockets.put(host.getIdentifier().toUuid(), host.getSocketCount());
            }
            int tenantSockets = socketsWith(MultitenancyInfoService.getTenantIdentifier(), rtr, job.getId(), jobSockets);
            if (tenantLimit != null && tenantSockets > tenantLimit) {
                return false;
            }
            if (globalLimit != null) {
                int all = tenantSockets;
                // The current tenant is skipped because its sockets, with the job's changes, are
                // already in tenantSockets. Example: 10 tenant sockets plus two other tenants at
                // 12 and 9 gives 31, which fails a global limit of 30.
                for (String tid : usage.getCopy().keySet()) {
                    if (!tid.equals(MultitenancyInfoService.getTenantIdentifier())) {
                        all += socketsWith(tid, rtr, null, Collections.emptyMap());
                    }
                }
                return all <= globalLimit;
            }
            return true;
        }
    }

    /**
     * Whether the bytes the job protects fit the size limit together with the other jobs.
     */
    public boolean isJobInNasLimits(@N Long maxSize, Job job, Collection<LicensedUnitIdentifier> jobNasSources, Long usedBytes) {
        // A null limit means no limit; this returns before taking the lock.
        if (maxSize == null) {
            return true;
        }
        synchronized (usage) {
            long others = 0;
            // For every other job, adds each share's size recorded under that job's id. Unlike
            // getUsedNasCount, a share protected by two other jobs adds both jobs' sizes here. The
            // job's own bytes come from usedBytes, and null counts as zero.
            for (Map.Entry<Long, Collection<UsedNasInfo>> e : current().getJobToNas().entrySet()) {
                if (!e.getKey().equals(job.getId())) {
                    for (UsedNasInfo info : e.getValue()) {
                        // A missing size map or a missing entry for the job counts as zero.
                        Long size = info.getJobIdsUsedSizeMap() == null ? null : info.getJobIdsUsedSizeMap().get(e.getKey());
                        others += size == null ? 0 : size;
                    }
                }
            }
            return others + (usedBytes == null ? 0 : usedBytes) <= maxSize;
        }
    }

    // ================================================================================ counts

    public int getUsedVmCount(@N String tid) {
        // A null tid means the current tenant. Asking for an unknown tid creates an empty usage
        // for it through usageOf.
        return distinct(usageOf(tid).getJobToVm(), null).size();
    }

    public int getUsedVmCountForRtr(@N String tid) {
        return distinct(usageOf(tid).getJobToVmForRtr(), null).size();
    }

    public int getUsedVmCountForMonitoring(@N String tid) {
        return distinct(usageOf(tid).getMonitoringToVm(), null).size();
    }

    public int getUsedSocketCount(@N String tid, @N Long excludedJobId) {
        // excludedJobId leaves out that job's entry, but a host also used by another job still
        // counts. Hosts without a remembered socket count add zero.
        return sockets(tid, usageOf(tid).getJobToHost(), excludedJobId);
    }

    public int getUsedSocketCountForRtr(@N String tid, @N Long excludedJobId) {
        return sockets(tid, usageOf(tid).getJobToHostForRtr(), excludedJobId);
    }

    public int getUsedSocketCountForMonitoring(@N String tid, @N Long excludedTenantId) {
        // Here the excluded key is a tenant id, because monitoring entries are keyed by tenant.
        return sockets(tid, usageOf(tid).getMonitoringToHost(), excludedTenantId);
    }

    public int getUsedEc2InstanceCount(@N String tid) {
        return distinct(usageOf(tid).getJobToEc2Instance(), null).size();
    }

    public int getUsedPhysicalServerCount(@N String tid) {
        return distinct(usageOf(tid).getJobToPhysicalServer(), null).size();
    }

    public int getUsedPhysicalWorkstationCount(@N String tid) {
        return distinct(usageOf(tid).getJobToPhysicalWorkstation(), null).size();
    }

    public int getUsedMiscellaneousCount(@N String tid) {
        return distinct(usageOf(tid).getJobToMiscellaneous(), null).size();
    }

    public int getUsedMiscServerCount(@N String tid) {
        return distinct(usageOf(tid).getJobToMiscServer(), null).size();
    }

    public int getUsedMiscWorkstationCount(@N String tid) {
        return distinct(usageOf(tid).getJobToMiscWorkstation(), null).size();
    }

    public int getUsedOffice365UserCount(@N String tid) {
        return distinct(usageOf(tid).getJobToOffice365User(), null).size();
    }

    public int getUsedOracleDatabaseCount(@N String tid) {
        return distinct(usageOf(tid).getJobToOracleDatabase(), null).size();
    }

    /**
     * Bytes of file shares protected in the tenant: per share the largest size any job protects.
     */
    public long getUsedNasCount(@N String tid) {
        // Within one UsedNasInfo the size is the largest over its jobs. Across infos for the same
        // share UUID the largest wins again, and the shares are then summed. Example: share S at
        // 10 bytes for job 1 and 15 for job 2, plus share T at 5, gives 15 + 5 = 20.
        synchronized (usage) {
            Map<String, Long> byShare = new HashMap<>();
            for (Collection<UsedNasInfo> infos : usageOf(tid).getJobToNas().values()) {
                for (UsedNasInfo info : infos) {
                    long size = 0;
                    if (info.getJobIdsUsedSizeMap() != null) {
                        for (Long s : info.getJobIdsUsedSizeMap().values()) {
                            size = Math.max(size, s == null ? 0 : s);
                        }
                    }
                    byShare.merge(info.getIdentifier().toUuid(), size, Math::max);
                }
            }
            long total = 0;
            for (Long size : byShare.values()) {
                total += size;
            }
            return total;
        }
    }

    public Long getUsedNasCountTotal() {
        // Returns the current tenant's total, not a sum across tenants; the cast makes null select
        // the String overload.
        return getUsedNasCount((String) null);
    }

    /**
     * Each tenant is counted on its own, so a share used in two tenants adds twice.
     */
    public long getUsedNasCountAcrossAllTenants() {
        long total = 0;
        for (String tid : usage.getCopy().keySet()) {
            total += getUsedNasCount(tid);
        }
        return total;
    }

    /**
     * Each tenant's count is taken separately, so a unit used in two tenants adds twice.
     */
    public int getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE type) {
        int total = 0;
        for (String tid : usage.getCopy().keySet()) {
            total += getUsedCount(tid, type);
        }
        return total;
    }

    private int getUsedCount(String tid, LICENSE_RESOURCE_TYPE type) {
        // Socket kinds are asked with no excluded id. Any type without its own case, ORACLE_DB
        // included, falls to the Oracle database count.
        switch (type) {
            case VM: return getUsedVmCount(tid);
            case SOCKET: return getUsedSocketCount(tid, null);
            case VM_FOR_RTR: return getUsedVmCountForRtr(tid);
            case SOCKET_FOR_RTR: return getUsedSocketCountForRtr(tid, null);
            case VM_FOR_MONITORING: return getUsedVmCountForMonitoring(tid);
            case SOCKET_FOR_MONITORING: return getUsedSocketCountForMonitoring(tid, null);
            case EC2_INSTANCE: return getUsedEc2InstanceCount(tid);
            case PHYSICAL_SERVER: return getUsedPhysicalServerCount(tid);
            case PHYSICAL_WORKSTATION: return getUsedPhysicalWorkstationCount(tid);
            case MISCELLANEOUS: return getUsedMiscellaneousCount(tid);
            case MISC_SERVER: return getUsedMiscServerCount(tid);
            case MISC_WORKSTATION: return getUsedMiscWorkstationCount(tid);
            case OFFICE365: return getUsedOffice365UserCount(tid);
            default: return getUsedOracleDatabaseCount(tid);
        }
    }

    /**
     * Hosts in use by identifier with their socket count.
     */
    public Map<String, Integer> getUsedHostsInfo() {
        // Reads the current tenant's job host map. Hosts without a remembered count map to 0, and
        // because keys are display names from name, hosts with the same name share one key.
        return hostsInfo(current().getJobToHost());
    }

    public Map<String, Integer> getUsedHostsInfoForRtr() {
        return hostsInfo(current().getJobToHostForRtr());
    }

    public Map<String, Integer> getUsedHostsInfoForMonitoring() {
        return hostsInfo(current().getMonitoringToHost());
    }

    /**
     * Descriptions of the units in use; the master tenant without a tenant id sees all tenants.
     */
    public ResourceUsageResponse getResourceUsage(@N String tid, @N Long excludedJobId) {
        synchronized (usage) {
            // The usage is fetched first, so an unknown tid gets an empty usage. Other tenants'
            // hosts are gathered only when tid is null and the caller is the master tenant,
            // skipping master entries; otherwise the three sets stay empty.
            UsageInfo ui = usageOf(tid);
            Set<String> tenantHosts = new HashSet<>();
            Set<String> tenantHostsForRtr = new HashSet<>();
            Set<String> tenantHostsForMonitoring = new HashSet<>();
            if (tid == null && MultitenancyInfoService.isMasterTenant()) {
                for (Map.Entry<String, UsageInfo> e : usage.getCopy().entrySet()) {
                    if (!MultitenancyInfoService.isMasterTenant(e.getKey())) {
                        tenantHosts.addAll(names(distinct(e.getValue().getJobToHost(), null)));
                        tenantHostsForRtr.addAll(names(distinct(e.getValue().getJobToHostForRtr(), null)));
                        tenantHostsForMonitoring.addAll(names(distinct(e.getValue().getMonitoringToHost(), null)));
                    }
                }
            }
            // One name per share per job, so a share protected by two jobs appears twice, and
            // excludedJobId does not apply to it.
            List<String> nas = new ArrayList<>();
            for (Collection<UsedNasInfo> infos : ui.getJobToNas().values()) {
                for (UsedNasInfo info : infos) {
                    nas.add(name(info.getIdentifier()));
                }
            }
            // excludedJobId filters the job-keyed lists only; the monitoring lists get null
            // because their keys are tenant ids.
            return new ResourceUsageResponse(tenantHosts, names(distinct(ui.getJobToHost(), excludedJobId)),
                    names(distinct(ui.getJobToVm(), excludedJobId)), names(distinct(ui.getJobToEc2Instance(), excludedJobId)),
                    names(distinct(ui.getJobToPhysicalServer(), excludedJobId)), names(distinct(ui.getJobToPhysicalWorkstation(), excludedJobId)),
                    names(distinct(ui.getJobToMiscellaneous(), excludedJobId)), names(distinct(ui.getJobToOffice365User(), excludedJobId)),
                    names(distinct(ui.getJobToOracleDatabase(), excludedJobId)), nas,
                    tenantHostsForRtr, names(distinct(ui.getJobToHostForRtr(), excludedJobId)),
                    names(distinct(ui.getJobToVmForRtr(), excludedJobId)), tenantHostsForMonitoring,
                    names(distinct(ui.getMonitoringToHost(), null)), names(distinct(ui.getMonitoringToVm(), null)));
        }
    }

    public SupportData getSupportData() {
        synchronized (usage) {
            // The host and allocation maps are copied under the lock, so the returned data does
            // not follow later updates to those maps.
            Map<String, UsedHostInfo> hostCopy = hosts.get() == null ? new HashMap<>() : new HashMap<>(hosts.get());
            return new SupportData(hostCopy, new HashMap<>(allocations), UsageInfo.copyOf(current()));
        }
    }

    // ================================================================================ allocation to tenants

    /**
     * Records the units a tenant gets from the master license; refused when the other tenants'
     * allocations and this one exceed a master limit.
     */
    public void allocateUnits(String tid, @N Integer unitLimit, LIMIT_MODE limitMode, @N Integer ec2InstanceLimit,
                              @N Integer physicalServerLimit, @N Integer physicalWorkstationLimit, @N Integer office365UserLimit,
                              @N Integer oracleDatabaseLimit, @N Long nasSizeLimit, boolean workloadLicense,
                              AllocationInfo allocationInfo, @N Integer unitLimitForRtr) throws LicenseNotEnoughUnits {
        // sum(tid) leaves out the tenant's current allocation, so a replacement is checked against
        // its new numbers only. Example: unit limit 100 with other tenants at 70 throws for a new
        // allocation of 40 (110), but accepts 30 and replaces the old one.
        AllocationInfo others = sum(tid);
        // A workload license checks one combined workload total instead of the per-kind limits;
        // the Office 365 and RTR limits are checked in both cases.
        if (workloadLicense) {
            check(unitLimit, others.getAllocatedWorkloads() + allocationInfo.getAllocatedWorkloads(), "services.licensing.allocation.not.enough.workloads");
        } else {
            check(unitLimit, nz(others.getAllocated()) + nz(allocationInfo.getAllocated()), "services.licensing.allocation.not.enough.units");
            check(ec2InstanceLimit, nz(others.getAllocatedEc2Instances()) + nz(allocationInfo.getAllocatedEc2Instances()), "services.licensing.allocation.not.enough.ec2");
            check(physicalServerLimit, nz(others.getAllocatedPhysicalServers()) + nz(allocationInfo.getAllocatedPhysicalServers()), "services.licensing.allocation.not.enough.servers");
            check(physicalWorkstationLimit, nz(others.getAllocatedPhysicalWorkstations()) + nz(allocationInfo.getAllocatedPhysicalWorkstations()), "services.licensing.allocation.not.enough.workstations");
            check(oracleDatabaseLimit, nz(others.getAllocatedOracleDatabases()) + nz(allocationInfo.getAllocatedOracleDatabases()), "services.licensing.allocation.not.enough.oracle");
            // The NAS check is written inline because check takes an int. Its message gets
            // limitMode instead of the numbers.
            if (nasSizeLimit != null && nzl(others.getAllocatedTotalNasSize()) + nzl(allocationInfo.getAllocatedTotalNasSize()) > nasSizeLimit) {
                throw new LicenseNotEnoughUnits(Lang.get("services.licensing.allocation.not.enough.nas", limitMode));
            }
        }
        check(office365UserLimit, nz(others.getAllocatedOffice365Users()) + nz(allocationInfo.getAllocatedOffice365Users()), "services.licensing.allocation.not.enough.office365");
        check(unitLimitForRtr, nz(others.getAllocatedForRtr()) + nz(allocationInfo.getAllocatedForRtr()), "services.licensing.allocation.not.enough.rtr");
        // Stored only after every check has passed; a thrown LicenseNotEnoughUnits leaves the
        // earlier allocation in place.
        allocations.put(tid, allocationInfo);
    }

    private static void check(@N Integer limit, int wanted, String key) throws LicenseNotEnoughUnits {
        // A null limit means unlimited, and a total equal to the limit passes.
        if (limit != null && wanted > limit) {
            throw new LicenseNotEnoughUnits(Lang.get(key, wanted, limit));
        }
    }

    public void setAllocatedUnits(String tid, AllocationInfo allocationInfo) {
        // Stores without any limit check, unlike allocateUnits.
        allocations.put(tid, allocationInfo);
    }

    public AllocationInfo getAllocatedUnits(String tid) {
        AllocationInfo info = allocations.get(tid);
        // A tenant without an allocation gets a fresh all-zero AllocationInfo, never null.
        return info != null ? info : empty();
    }

    public void removeAllocatedUnits(String tid) {
        allocations.remove(tid);
    }

    /**
     * Units allocated to all tenants together. The limit mode decides nothing here: VM and socket
     * units are both counted in the shared allocation.
     */
    public AllocationInfo getAllocatedUnitTotal(LIMIT_MODE limitMode) {
        return sum(null);
    }

    /**
     * Units a tenant uses, in the unit of the limit mode.
     */
    public AllocationInfo getUsedUnitCount(String tid, LIMIT_MODE limitMode) {
        boolean sockets = LIMIT_MODE.SOCKET.equals(limitMode);
        // The protected-VM fields are always 0 here. In socket mode the unit, RTR and monitoring
        // fields hold socket counts; otherwise they hold VM counts.
        return new AllocationInfo(sockets ? getUsedSocketCount(tid, null) : getUsedVmCount(tid), 0,
                getUsedEc2InstanceCount(tid), getUsedPhysicalServerCount(tid), getUsedPhysicalWorkstationCount(tid),
                getUsedOffice365UserCount(tid), getUsedOracleDatabaseCount(tid), getUsedNasCount(tid),
                sockets ? getUsedSocketCountForRtr(tid, null) : getUsedVmCountForRtr(tid), 0,
                sockets ? getUsedSocketCountForMonitoring(tid, null) : getUsedVmCountForMonitoring(tid));
    }

    public AllocationInfo getUsedUnitCountTotal(LIMIT_MODE limitMode) {
        AllocationInfo total = empty();
        // Sums getUsedUnitCount over every tenant that has usage, the master tenant included.
        for (String tid : usage.getCopy().keySet()) {
            total = add(total, getUsedUnitCount(tid, limitMode));
        }
        return total;
    }

    // ================================================================================ helpers

    private AllocationInfo sum(@N String exceptTid) {
        AllocationInfo total = empty();
        for (Map.Entry<String, AllocationInfo> e : allocations.entrySet()) {
            // A null exceptTid keeps every tenant, since no key equals null.
            if (!e.getKey().equals(exceptTid)) {
                total = add(total, e.getValue());
            }
        }
        return total;
    }

    private static AllocationInfo empty() {
        return new AllocationInfo(0, 0, 0, 0, 0, 0, 0, 0L, 0, 0, 0);
    }

    private static AllocationInfo add(AllocationInfo a, AllocationInfo b) {
        // Null fields count as 0 on both sides, so the result never holds nulls.
        return new AllocationInfo(nz(a.getAllocated()) + nz(b.getAllocated()),
                nz(a.getAllocatedProtectedVms()) + nz(b.getAllocatedProtectedVms()),
                nz(a.getAllocatedEc2Instances()) + nz(b.getAllocatedEc2Instances()),
                nz(a.getAllocatedPhysicalServers()) + nz(b.getAllocatedPhysicalServers()),
                nz(a.getAllocatedPhysicalWorkstations()) + nz(b.getAllocatedPhysicalWorkstations()),
                nz(a.getAllocatedOffice365Users()) + nz(b.getAllocatedOffice365Users()),
                nz(a.getAllocatedOracleDatabases()) + nz(b.getAllocatedOracleDatabases()),
                nzl(a.getAllocatedTotalNasSize()) + nzl(b.getAllocatedTotalNasSize()),
                nz(a.getAllocatedForRtr()) + nz(b.getAllocatedForRtr()),
                nz(a.getAllocatedProtectedVmsForRtr()) + nz(b.getAllocatedProtectedVmsForRtr()),
                nz(a.getAllocatedForMonitoring()) + nz(b.getAllocatedForMonitoring()));
    }

    private static int nz(@N Integer value) {
        return value == null ? 0 : value;
    }

    private static long nzl(@N Long value) {
        return value == null ? 0L : value;
    }

    private static boolean isRtr(@N Job.TYPE jobType) {
        // Both real-time replication and its failover type count in the RTR maps; null counts as
        // not RTR.
        return Job.TYPE.REAL_TIME_REPLICATION.equals(jobType) || Job.TYPE.REAL_TIME_REPLICA_FAILOVER.equals(jobType);
    }

    private UsageInfo current() {
        return usageOf(null);
    }

    /**
     * The usage of the tenant, or of the current tenant for null; a tenant not enabled yet gets an
     * empty one.
     */
    private UsageInfo usageOf(@N String tid) {
        synchronized (usage) {
            // Creating the usage also creates the tenant's host map, which keeps the two in step.
            // Because this runs for any tid passed in, a query for an unknown tenant leaves an
            // empty entry behind that later appears in the all-tenant loops. The nested lock on
            // usage re-enters the monitor callers already hold, since Java monitors are reentrant.
            String key = tid == null ? MultitenancyInfoService.getTenantIdentifier() : tid;
            UsageInfo ui = usage.get(key);
            if (ui == null) {
                ui = new UsageInfo();
                usage.set(key, ui);
                hosts.set(key, new HashMap<>());
            }
            return ui;
        }
    }

    /**
     * Lists the twelve job-keyed maps that hold LicensedUnitIdentifier lists. A new unit kind must
     * be added here, or removeJobState and resetAllJobStates will leave its entries behind.
     */
    private static List<Map<Long, Collection<LicensedUnitIdentifier>>> jobMaps(UsageInfo ui) {
        List<Map<Long, Collection<LicensedUnitIdentifier>>> maps = new ArrayList<>();
        Collections.addAll(maps, ui.getJobToVm(), ui.getJobToHost(), ui.getJobToVmForRtr(), ui.getJobToHostForRtr(),
                ui.getJobToEc2Instance(), ui.getJobToPhysicalServer(), ui.getJobToPhysicalWorkstation(), ui.getJobToMiscellaneous(),
                ui.getJobToOffice365User(), ui.getJobToOracleDatabase(), ui.getJobToMiscServer(), ui.getJobToMiscWorkstation());
        return maps;
    }

    private static void put(Map<Long, Collection<LicensedUnitIdentifier>> map, Long key, @N Collection<LicensedUnitIdentifier> items) {
        // Copying detaches the stored list from the caller's collection. The call replaces any
        // previous entry for the key.
        map.put(key, items == null ? new ArrayList<>() : new ArrayList<>(items));
    }

    private List<LicensedUnitIdentifier> rememberHosts(@N Collection<UsedHostInfo> usedHosts) {
        List<LicensedUnitIdentifier> ids = new ArrayList<>();
        if (usedHosts != null) {
            // Called for its side effect: it makes sure the current tenant has a host map before
            // hosts.get() is used below.
            usageOf(null);
            for (UsedHostInfo host : usedHosts) {
                // A later report of the same host overwrites its socket count, and job and
                // monitoring counts share that value.
                hosts.get().put(host.getIdentifier().toUuid(), host);
                ids.add(host.getIdentifier());
            }
        }
        return ids;
    }

    /**
     * Distinct units of all entries except the excluded one, by identifier.
     */
    private static Map<String, LicensedUnitIdentifier> distinct(Map<Long, Collection<LicensedUnitIdentifier>> map, @N Long excluded) {
        // Keyed by UUID with putIfAbsent, so the first identifier seen for a UUID is kept and
        // order follows the map's iteration. Example: job 1 with {X,Y} and job 2 with {Y,Z} give
        // X, Y, Z.
        Map<String, LicensedUnitIdentifier> result = new LinkedHashMap<>();
        for (Map.Entry<Long, Collection<LicensedUnitIdentifier>> e : map.entrySet()) {
            if (excluded == null || !excluded.equals(e.getKey())) {
                for (LicensedUnitIdentifier id : e.getValue()) {
                    result.putIfAbsent(id.toUuid(), id);
                }
            }
        }
        return result;
    }

    private static int countWith(Map<Long, Collection<LicensedUnitIdentifier>> map, Long jobId, @N Collection<LicensedUnitIdentifier> jobItems) {
        // Example: job 5 is stored with {A,B} and job 6 with {B,C}. Checking job 5 with new items
        // {C,D} counts {B,C} from job 6 plus D, which gives 3.
        Map<String, LicensedUnitIdentifier> all = distinct(map, jobId);
        if (jobItems != null) {
            for (LicensedUnitIdentifier id : jobItems) {
                all.putIfAbsent(id.toUuid(), id);
            }
        }
        return all.size();
    }

    private int sockets(@N String tid, Map<Long, Collection<LicensedUnitIdentifier>> map, @N Long excluded) {
        synchronized (usage) {
            // A null tid resolves to the current tenant the same way usageOf does.
            Map<String, UsedHostInfo> known = hosts.get(tid == null ? MultitenancyInfoService.getTenantIdentifier() : tid);
            int total = 0;
            for (String uuid : distinct(map, excluded).keySet()) {
                UsedHostInfo info = known == null ? null : known.get(uuid);
                total += info == null ? 0 : info.getSocketCount();
            }
            return total;
        }
    }

    private int socketsWith(String tid, boolean rtr, @N Long jobId, Map<String, Integer> jobSockets) {
        // Has no lock of its own; its caller isJobInSocketLimits holds the usage lock. Example:
        // other jobs use hosts A (2 sockets) and B (4), and the job reports B with 6 and C with 2,
        // giving A 2 + B 6 + C 2 = 10.
        UsageInfo ui = usageOf(tid);
        Map<String, UsedHostInfo> known = hosts.get(tid);
        Map<String, Integer> all = new HashMap<>();
        for (String uuid : distinct(rtr ? ui.getJobToHostForRtr() : ui.getJobToHost(), jobId).keySet()) {
            UsedHostInfo info = known == null ? null : known.get(uuid);
            all.put(uuid, info == null ? 0 : info.getSocketCount());
        }
        // Putting the job's counts last lets its reported sockets win for hosts already stored.
        all.putAll(jobSockets);
        int total = 0;
        for (Integer count : all.values()) {
            total += count;
        }
        return total;
    }

    private Map<String, Integer> hostsInfo(Map<Long, Collection<LicensedUnitIdentifier>> map) {
        synchronized (usage) {
            Map<String, Integer> result = new LinkedHashMap<>();
            Map<String, UsedHostInfo> known = hosts.get();
            for (Map.Entry<String, LicensedUnitIdentifier> e : distinct(map, null).entrySet()) {
                UsedHostInfo info = known == null ? null : known.get(e.getKey());
                result.put(name(e.getValue()), info == null ? 0 : info.getSocketCount());
            }
            return result;
        }
    }

    private static List<String> names(Map<String, LicensedUnitIdentifier> units) {
        List<String> result = new ArrayList<>(units.size());
        for (LicensedUnitIdentifier id : units.values()) {
            result.add(name(id));
        }
        return result;
    }

    private static String name(LicensedUnitIdentifier id) {
        // Falls back to the raw identifier when there is no description.
        return id.getDescription() != null ? id.getDescription() : id.getIdentifier();
    }
}
