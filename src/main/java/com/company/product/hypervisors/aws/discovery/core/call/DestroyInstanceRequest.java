/*
 * Names the EC2 instance to destroy, built on VolatileObjectAwareRequest like the AMI destroy
 * request; setEc2Instance returns this request so it can be chained.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

public class DestroyInstanceRequest extends VolatileObjectAwareRequest {
    private Ec2Instance ec2Instance;

    public Ec2Instance getEc2Instance() {
        return ec2Instance;
    }

    public DestroyInstanceRequest setEc2Instance(Ec2Instance ec2Instance) {
        this.ec2Instance = ec2Instance;
        return this;
    }
}
