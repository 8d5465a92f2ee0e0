/*
 * Holds one NAS unit's identifier, the bytes each job used on it, and when this was last updated;
 * UsageInfo groups these by job ID, and its copies share these instances.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.Map;

import org.joda.time.DateTime;

public class UsedNasInfo {
    private LicensedUnitIdentifier identifier;

    // map of job ID to used bytes on nas by the job
    private Map<Long, Long> jobIdsUsedSizeMap;
    private DateTime lastUpdate;

    public UsedNasInfo(LicensedUnitIdentifier identifier, Map<Long, Long> jobIdsUsedSizeMap, DateTime lastUpdate) {
        this.identifier = identifier;
        // The caller's map is kept by reference, so later changes to it show up here.
        this.jobIdsUsedSizeMap = jobIdsUsedSizeMap;
        this.lastUpdate = lastUpdate;
    }

    public LicensedUnitIdentifier getIdentifier() {
        return identifier;
    }

    public Map<Long, Long> getJobIdsUsedSizeMap() {
        return jobIdsUsedSizeMap;
    }

    public DateTime getLastUpdate() {
        return lastUpdate;
    }
}
