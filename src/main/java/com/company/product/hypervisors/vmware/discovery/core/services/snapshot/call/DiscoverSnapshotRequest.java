/*
 * Carries the inputs of a snapshot discovery call: a managed object id, its datacenter, savepoint
 * UUIDs and the savepoint add time, all set once in the constructor and read through getters.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.snapshot.call;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;

import org.joda.time.DateTime;

public class DiscoverSnapshotRequest {

    private String morId;
    private Datacenter datacenter;
    private String[] savepointUuids;
    private DateTime savepointAddDate;

    public DiscoverSnapshotRequest(String morId, Datacenter datacenter, String[] savepointUuids, DateTime savepointAddDate) {
        this.morId = morId;
        this.datacenter = datacenter;
        this.savepointUuids = savepointUuids;
        this.savepointAddDate = savepointAddDate;
    }

    public String getMorId() {
        return morId;
    }

    public Datacenter getDatacenter() {
        return datacenter;
    }

    /**
     * Returns the same array given to the constructor, so changes made by caller or holder are
     * seen by both.
     */
    public String[] getSavepointUuids() {
        return savepointUuids;
    }

    public DateTime getSavepointAddDate() {
        return savepointAddDate;
    }

}
