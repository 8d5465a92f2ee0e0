/*
 * Names the one Ami to destroy, built on VolatileObjectAwareRequest rather than the async request
 * base used by the account lookups; setAmi returns this request for chaining.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

public class DestroyAmiRequest extends VolatileObjectAwareRequest {
    private Ami ami;

    public Ami getAmi() {
        return ami;
    }

    public DestroyAmiRequest setAmi(Ami ami) {
        this.ami = ami;
        return this;
    }
}
