/*
 * Carries the inputs for looking up one EC2 instance in a discovery item's account: the discovery
 * item, a region UUID and the instance id. Setters return this request so they chain, and since
 * nothing is checked, any field left unset stays null.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountInstanceRequest extends AsyncSupportedRequest {
    private AwsDiscoveryItem di;
    private String regionUuid;
    private String instanceId;

    public AwsDiscoveryItem getDi() {
        return di;
    }

    public AccountInstanceRequest setDi(AwsDiscoveryItem di) {
        this.di = di;
        return this;
    }

    public String getRegionUuid() {
        return regionUuid;
    }

    public AccountInstanceRequest setRegionUuid(String regionUuid) {
        this.regionUuid = regionUuid;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public AccountInstanceRequest setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }
}
