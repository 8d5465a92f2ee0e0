/*
 * Wraps the one Ec2Instance produced by an account instance lookup; setEc2Instance returns this
 * response, so building and filling it fit in one chained expression.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;

public class AccountInstanceResponse {
    private Ec2Instance ec2Instance;

    public Ec2Instance getEc2Instance() {
        return ec2Instance;
    }

    public AccountInstanceResponse setEc2Instance(Ec2Instance ec2Instance) {
        this.ec2Instance = ec2Instance;
        return this;
    }
}
