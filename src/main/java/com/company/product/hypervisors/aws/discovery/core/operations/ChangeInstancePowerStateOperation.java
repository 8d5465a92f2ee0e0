/*
 * Switches an EC2 instance on or off. run delegates to doChangeInstancePowerState, which maps the
 * requested target state to the matching Ec2InstanceService call and passes on the request's
 * initiate-only flag and progress listener. Every failure is wrapped in
 * AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChangeInstancePowerStateOperation extends AbstractAwsDiscoveryOperation {
    @Autowired
    private Ec2InstanceService ec2InstanceService;

    public void run(ChangeVmPowerStateRequest request) throws AwsDiscoveryServiceException {
        try {
            this.doChangeInstancePowerState(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    private void doChangeInstancePowerState(ChangeVmPowerStateRequest request) throws Ec2InstanceServiceException {
        // The generic request carries a virtual machine; anything other than an Ec2Instance throws
        // ClassCastException, which run wraps.
        Ec2Instance instance = (Ec2Instance) request.getVirtualMachine();
        VmSummaryProvider.POWER_STATE targetPowerState = request.getTargetPowerState();
        boolean initiateOnly = request.isInitiateOnly();
        ProgressListener progressListener = request.getProgressListener();
        // Only ON and OFF are handled. Any other POWER_STATE value throws
        // FeatureNotSupportedException, and a null target state throws NullPointerException at the
        // switch; both reach the caller wrapped by run.
        switch (targetPowerState) {
        case ON:
            this.ec2InstanceService.powerOnInstance(instance, initiateOnly, progressListener);
            break;
        case OFF:
            this.ec2InstanceService.powerOffInstance(instance, initiateOnly, progressListener);
            break;
        default:
            throw new FeatureNotSupportedException("unsupported target power state: " + targetPowerState);
        }
    }
}
