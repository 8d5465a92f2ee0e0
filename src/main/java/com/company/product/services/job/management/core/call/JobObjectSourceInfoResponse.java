/*
 * Groups the sources behind a job's objects: licensed items, hosts and NAS entries. All three are
 * set only in the constructor and are stored as passed.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;

import java.util.Collection;
import java.util.List;

public class JobObjectSourceInfoResponse {
    private List<LicensedUnitIdentifier> sourceItems;
    private Collection<JobHostInfo> sourceHosts;
    private Collection<UsedNasInfo> sourceNas;

    public JobObjectSourceInfoResponse(List<LicensedUnitIdentifier> sourceItems, Collection<JobHostInfo> sourceHosts, Collection<UsedNasInfo> sourceNas) {
        this.sourceItems = sourceItems;
        this.sourceHosts = sourceHosts;
        this.sourceNas = sourceNas;
    }

    public List<LicensedUnitIdentifier> getSourceItems() {
        return sourceItems;
    }

    public Collection<JobHostInfo> getSourceHosts() {
        return sourceHosts;
    }

    public Collection<UsedNasInfo> getSourceNas() {
        return sourceNas;
    }
}
