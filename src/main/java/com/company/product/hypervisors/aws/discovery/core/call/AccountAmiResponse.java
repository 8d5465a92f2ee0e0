/*
 * Wraps the single Ami produced by an account AMI lookup; setAmi returns this response so creating
 * and filling it can be chained.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;

public class AccountAmiResponse {
    private Ami ami;

    public Ami getAmi() {
        return ami;
    }

    public AccountAmiResponse setAmi(Ami ami) {
        this.ami = ami;
        return this;
    }
}
