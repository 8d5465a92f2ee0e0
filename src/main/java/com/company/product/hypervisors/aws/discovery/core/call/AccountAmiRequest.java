/*
 * Carries the inputs for looking up one AMI in a discovery item's account: the discovery item, a
 * region UUID, the AMI id and a replica UUID. Each setter returns this same request, so a caller
 * can chain all four in one expression. Nothing is validated or defaulted, so any field left unset
 * stays null.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountAmiRequest extends AsyncSupportedRequest {
    private AwsDiscoveryItem di;
    private String regionUuid;
    private String amiId;
    private String replicaUuid;

    public AwsDiscoveryItem getDi() {
        return di;
    }

    public AccountAmiRequest setDi(AwsDiscoveryItem di) {
        this.di = di;
        return this;
    }

    public String getRegionUuid() {
        return regionUuid;
    }

    public AccountAmiRequest setRegionUuid(String regionUuid) {
        this.regionUuid = regionUuid;
        return this;
    }

    public String getAmiId() {
        return amiId;
    }

    public AccountAmiRequest setAmiId(String amiId) {
        this.amiId = amiId;
        return this;
    }

    public String getReplicaUuid() {
        return replicaUuid;
    }

    public AccountAmiRequest setReplicaUuid(String replicaUuid) {
        this.replicaUuid = replicaUuid;
        return this;
    }
}
