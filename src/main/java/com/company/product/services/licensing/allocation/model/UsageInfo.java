package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable holder of licensed units per job or monitoring ID. Every getter returns the live map, so
 * callers fill this object through the getters.
 */
public class UsageInfo {

    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToHost = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToVmForRtr = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToHostForRtr = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToEc2Instance = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToPhysicalServer = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToPhysicalWorkstation = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToMiscellaneous = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToOffice365User = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToOracleDatabase = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> monitoringToVm = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> monitoringToHost = new HashMap<>();
    private final Map<Long, Collection<UsedNasInfo>> jobToNas = new HashMap<>();
    /**
     * Neither of these two maps is read by getAllLicensedUnitIdentifiers, and a copyOf result
     * starts with both of them empty.
     */
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToMiscServer = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToMiscWorkstation = new HashMap<>();

    /**
     * Returns all {@link LicensedUnitIdentifier}s used in jobs, monitoring configs and NAS entries.
     * Duplicates are not removed. Misc server and misc workstation entries are not included.
     */
    public List<LicensedUnitIdentifier> getAllLicensedUnitIdentifiers() {
        // 500 is only the initial capacity. The list grows past it, and an empty source still
        // returns an empty list.
        List<LicensedUnitIdentifier> result = new ArrayList<>(500);

        addAllItems(jobToVm, result);
        addAllItems(jobToHost, result);
        addAllItems(jobToVmForRtr, result);
        addAllItems(jobToHostForRtr, result);
        addAllItems(jobToEc2Instance, result);
        addAllItems(jobToPhysicalServer, result);
        addAllItems(jobToPhysicalWorkstation, result);
        addAllItems(jobToMiscellaneous, result);
        addAllItems(jobToOffice365User, result);
        addAllItems(jobToOracleDatabase, result);
        addAllItems(monitoringToVm, result);
        addAllItems(monitoringToHost, result);

        // Each UsedNasInfo adds exactly one identifier, however many jobs are in its size map.
        // That map is not read here.
        for(Collection<UsedNasInfo> items : jobToNas.values()){
            for(UsedNasInfo item: items){
                result.add(item.getIdentifier());
            }
        }

        return result;
    }

    private void addAllItems(Map<Long, Collection<LicensedUnitIdentifier>> source, List<LicensedUnitIdentifier> target){
        // A null collection stored as a map value makes addAll throw a NullPointerException.
        for(Collection<LicensedUnitIdentifier> items :source.values()){
            target.addAll(items);
        }
    }

    /**
     * Returns a copy of the provided {@link UsageInfo} with new collections for every ID, so that changes to the
     * collections of the copy do not affect the source object. The contained elements, including
     * {@link UsedNasInfo}s, are shared. Misc server and misc workstation entries are not copied.
     * @param someUi
     */
    public static UsageInfo copyOf(UsageInfo someUi) {
        // Null input gives null, not an empty UsageInfo, so callers must still check the result.
        if (someUi == null) {
            return null;
        }
        UsageInfo ui = new UsageInfo();
        // Every copied collection becomes an ArrayList whatever the source type was, so a Set in
        // the source turns into a List here. A null value in the source makes the ArrayList
        // constructor throw.
        for(Long jobId : someUi.jobToVm.keySet()){
            ui.jobToVm.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToVm.get(jobId)));
        }
        for(Long jobId : someUi.jobToHost.keySet()){
            ui.jobToHost.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToHost.get(jobId)));
        }
        for(Long jobId : someUi.jobToVmForRtr.keySet()){
            ui.jobToVmForRtr.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToVmForRtr.get(jobId)));
        }
        for(Long jobId : someUi.jobToHostForRtr.keySet()){
            ui.jobToHostForRtr.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToHostForRtr.get(jobId)));
        }
        for(Long jobId : someUi.jobToEc2Instance.keySet()){
            ui.jobToEc2Instance.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToEc2Instance.get(jobId)));
        }
        for(Long jobId : someUi.jobToPhysicalServer.keySet()){
            ui.jobToPhysicalServer.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToPhysicalServer.get(jobId)));
        }
        for(Long jobId : someUi.jobToPhysicalWorkstation.keySet()){
            ui.jobToPhysicalWorkstation.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToPhysicalWorkstation.get(jobId)));
        }
        for(Long jobId : someUi.jobToMiscellaneous.keySet()){
            ui.jobToMiscellaneous.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToMiscellaneous.get(jobId)));
        }
        for(Long jobId : someUi.jobToOffice365User.keySet()){
            ui.jobToOffice365User.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToOffice365User.get(jobId)));
        }
        for(Long jobId : someUi.jobToOracleDatabase.keySet()){
            ui.jobToOracleDatabase.put(jobId, new ArrayList<LicensedUnitIdentifier>(someUi.jobToOracleDatabase.get(jobId)));
        }
        // The order of these loops does not matter, because each loop writes only its own map.
        for(Long mornitoringId : someUi.monitoringToHost.keySet()){
            ui.monitoringToHost.put(mornitoringId, new ArrayList<LicensedUnitIdentifier>(someUi.monitoringToHost.get(mornitoringId)));
        }
        for(Long mornitoringId : someUi.monitoringToVm.keySet()){
            ui.monitoringToVm.put(mornitoringId, new ArrayList<LicensedUnitIdentifier>(someUi.monitoringToVm.get(mornitoringId)));
        }
        // Only the outer collection is new. Edits to a UsedNasInfo's size map show in both
        // objects.
        for(Long jobId : someUi.jobToNas.keySet()){
            ui.jobToNas.put(jobId, new ArrayList<UsedNasInfo>(someUi.jobToNas.get(jobId)));
        }
        return ui;
    }

    /**
     * Returns map of jobId to collection of {@link LicensedUnitIdentifier}s built from VMs, EC2 instances,
     * physical servers and Oracle databases. Physical workstations are left out. When a job ID appears in more
     * than one of these maps, the later one replaces the earlier entry.
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToWorkloadsIgnorePhysicalWorkstations() {
        // Loop order sets which map wins: VM, then EC2, then physical server, then Oracle. For
        // example, if job 7 has [a, b] in jobToVm and [c] in jobToPhysicalServer, the result maps
        // 7 to [c]. The lists are fresh, so changing them leaves this object untouched.
        Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkloads = new HashMap<>();

        for(Long jobId : jobToVm.keySet()){
            jobToWorkloads.put(jobId, new ArrayList<LicensedUnitIdentifier>(jobToVm.get(jobId)));
        }
        for(Long jobId : jobToEc2Instance.keySet()){
            jobToWorkloads.put(jobId, new ArrayList<LicensedUnitIdentifier>(jobToEc2Instance.get(jobId)));
        }
        for(Long jobId : jobToPhysicalServer.keySet()){
            jobToWorkloads.put(jobId, new ArrayList<LicensedUnitIdentifier>(jobToPhysicalServer.get(jobId)));
        }
        for(Long jobId : jobToOracleDatabase.keySet()){
            jobToWorkloads.put(jobId, new ArrayList<LicensedUnitIdentifier>(jobToOracleDatabase.get(jobId)));
        }

        return jobToWorkloads;
    }


    /**
     * Map of job IDs to collection of {@link LicensedUnitIdentifier}s used by corresponding job.
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToVm() {
        // This is the live map, not a copy. Changes made through it also change this object's
        // getAllLicensedUnitIdentifiers result.
        return jobToVm;
    }

    /**
     * Map of job IDs to collection of {@link LicensedUnitIdentifier}s used by corresponding job. Only hosts
     * are considered here.
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToHost() {
        return jobToHost;
    }

    /**
     * Map of job IDs to collection of {@link LicensedUnitIdentifier}s used by corresponding job. Only virtual
     * machines considered here for RT&R.
     *
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToVmForRtr() {
        return jobToVmForRtr;
    }

    /**
     * Map of job IDs to collection of {@link LicensedUnitIdentifier}s used by corresponding job. Only hosts
     * are considered here for RT&R.
     *
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToHostForRtr() {
        return jobToHostForRtr;
    }

    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToEc2Instance() {
        return jobToEc2Instance;
    }

    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToPhysicalServer() {
        return jobToPhysicalServer;
    }

    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToPhysicalWorkstation() {
        return jobToPhysicalWorkstation;
    }

    /**
     * Map of job IDs to collection of {@link LicensedUnitIdentifier}s used by corresponding job which were of miscellaneous type.
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToMiscellaneous() {
        return jobToMiscellaneous;
    }

    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToOffice365User() {
        return jobToOffice365User;
    }

    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToOracleDatabase() {
        return jobToOracleDatabase;
    }

    /**
     * Map of monitoring IDs to collection of {@link LicensedUnitIdentifier}s used by corresponding monitoring config. Only virtual
     * machines considered here.
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getMonitoringToVm() {
        return monitoringToVm;
    }

    /**
     * Map of monitoring IDs to collection of {@link LicensedUnitIdentifier}s used by corresponding monitoring config. Only hosts
     * are considered here.
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getMonitoringToHost() {
        return monitoringToHost;
    }

    public Map<Long, Collection<UsedNasInfo>> getJobToNas() {
        return jobToNas;
    }

    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToMiscServer() {
        return jobToMiscServer;
    }

    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToMiscWorkstation() {
        return jobToMiscWorkstation;
    }
}
