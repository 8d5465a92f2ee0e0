/*
 * Pairs an Ec2Instance with a StopListener, both set once in the constructor and never replaced,
 * since the class has no setters. It mirrors RefreshAmiRequest for instances and extends
 * AbstractRequest rather than the async request base.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshInstanceRequest extends AbstractRequest {
    private Ec2Instance ec2Instance;
    private StopListener stopListener;

    public RefreshInstanceRequest(Ec2Instance ec2Instance, StopListener stopListener) {
        this.ec2Instance = ec2Instance;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public Ec2Instance getEc2Instance() {
        return ec2Instance;
    }
}
