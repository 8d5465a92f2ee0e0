/*
 * Names a tenant by uuid and carries a list of transporter master vids and a list of unassigned
 * repository ids. Both lists are set through chained setters and held by reference.
 */
package com.company.product.services.multitenancy.core.call;

import java.util.List;

public class TransporterTenantDiscoveryRequest{
    private String tenantUuid;
    /**
     * This is a list despite the singular name. It is null until setTransMasterVid is called.
     */
    private List<String> transMasterVid;
    private List<Long> unassignedRepositoryIDs;

    public String getTenantUuid() {
        return tenantUuid;
    }

    public TransporterTenantDiscoveryRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public List<String> getTransMasterVid() {
        return transMasterVid;
    }

    public TransporterTenantDiscoveryRequest setTransMasterVid(List<String> transMasterVid) {
        this.transMasterVid = transMasterVid;
        return this;
    }

    public List<Long> getUnassignedRepositoryIDs() {
        return unassignedRepositoryIDs;
    }

    public TransporterTenantDiscoveryRequest setUnassignedRepositoryIDs(List<Long> unassignedRepositoryIDs) {
        this.unassignedRepositoryIDs = unassignedRepositoryIDs;
        return this;
    }
}
