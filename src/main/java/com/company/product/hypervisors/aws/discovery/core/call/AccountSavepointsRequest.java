/*
 * Carries the inputs for an account savepoints call: the discovery item, a region id, a replica
 * UUID, an instance type and a whole Ami object rather than an AMI id. Each setter returns this
 * request for chaining, and no field is validated or defaulted, so unset values stay null.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountSavepointsRequest extends AsyncSupportedRequest {
    private AwsDiscoveryItem di;
    /**
     * Named regionId here, while the account AMI and instance requests use a regionUuid field; the
     * value is stored exactly as given.
     */
    private String regionId;
    private Ami ami;
    private String replicaUuid;
    private String instanceType;

    public AwsDiscoveryItem getDi() {
        return di;
    }

    public AccountSavepointsRequest setDi(AwsDiscoveryItem di) {
        this.di = di;
        return this;
    }

    public String getRegionId() {
        return regionId;
    }

    public AccountSavepointsRequest setRegionId(String regionId) {
        this.regionId = regionId;
        return this;
    }

    public Ami getAmi() {
        return ami;
    }

    public AccountSavepointsRequest setAmi(Ami ami) {
        this.ami = ami;
        return this;
    }

    public String getReplicaUuid() {
        return replicaUuid;
    }

    public AccountSavepointsRequest setReplicaUuid(String replicaUuid) {
        this.replicaUuid = replicaUuid;
        return this;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public AccountSavepointsRequest setInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }
}
