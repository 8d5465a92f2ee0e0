/*
 * Carries one job's usage data to the licensing integration, which forwards the job id, items,
 * hosts and job type to the licensed-units service. Fields are set only through the constructors
 * and read through getters. Which fields stay null depends on the constructor chosen.
 */
package com.company.product.services.licensing.allocation.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;

import java.util.Collection;
import java.util.Collections;

public class AddJobStateRequest {
    private Long jobId;
    private Collection<UsedNasInfo> usedNasInfo;
    private Collection<UsedHostInfo> usedHosts;
    private Collection<LicensedUnitIdentifier> usedItems;
    private CommonConstants.HvType hvType;
    private Job.TYPE jobType;

    /**
     * Delegates to the three-argument constructor first, then fills hosts and job type. NAS info
     * becomes an empty immutable list rather than null, so callers iterating it see zero entries.
     */
    public AddJobStateRequest(Long jobId,
                              Collection<UsedHostInfo> usedHosts,
                              Collection<LicensedUnitIdentifier> usedItems,
                              CommonConstants.HvType hvType,
                              Job.TYPE jobType) {
        this(jobId, hvType, usedItems);
        this.usedHosts = usedHosts;
        this.usedNasInfo = Collections.emptyList();
        this.jobType = jobType;
    }

    /**
     * Leaves jobType null, so any consumer of the job type receives null when this constructor is
     * used.
     */
    public AddJobStateRequest(Long jobId,
                              Collection<UsedHostInfo> usedHosts,
                              Collection<UsedNasInfo> usedNasInfo,
                              Collection<LicensedUnitIdentifier> usedItems,
                              CommonConstants.HvType hvType) {
        this(jobId, hvType, usedItems);
        this.usedHosts = usedHosts;
        this.usedNasInfo = usedNasInfo;
    }

    /**
     * Base constructor shared by the other two. Used alone, it leaves usedHosts, usedNasInfo and
     * jobType null.
     */
    public AddJobStateRequest(Long jobId, CommonConstants.HvType hvType, Collection<LicensedUnitIdentifier> usedItems) {
        this.jobId = jobId;
        this.hvType = hvType;
        this.usedItems = usedItems;
    }

    public Long getJobId() {
        return jobId;
    }

    public Collection<UsedHostInfo> getUsedHosts() {
        return usedHosts;
    }

    public Collection<LicensedUnitIdentifier> getUsedItems() {
        return usedItems;
    }

    public Collection<UsedNasInfo> getUsedNasInfo() {
        return usedNasInfo;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public Job.TYPE getJobType() {
        return jobType;
    }

}
