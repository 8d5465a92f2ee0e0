/*
 * Destroys an EC2 instance and removes its stored record. On any failure, if the request asks for
 * it, the instance is reported to the volatile object service under the EC2 instance type,
 * identified by its id and name and marked obsolete immediately. The failure is then rethrown
 * wrapped in AwsDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DestroyInstanceOperation extends AbstractAwsDiscoveryOperation {
    @Autowired
    private Ec2InstanceService ec2InstanceService;

    public void run(DestroyInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            this.doDestroy(request.getEc2Instance());
        } catch (Throwable t) {
            // Only VolatileObjectServiceException from the report is caught and sent to alerter;
            // the original failure is still rethrown below.
            if (request.isCreateVolatileObjectOnFailure()) {
                Ec2Instance ec2Instance = request.getEc2Instance();
                try {
                    // The stored id is used as the object identifier; an instance with a null id
                    // throws NullPointerException here, before the report is created.
                    ReportObjectCreatedRequest createRequest = (new ReportObjectCreatedRequest())
                        .setHvType(CommonConstants.HvType.AWS)
                        .setIntegrationObjectType(AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                        .setObjectType(AwsConstants.TYPE.AWS_EC2INSTANCE)
                        .setObjectIdentifier(ec2Instance.getId().toString())
                        .setObjectName(ec2Instance.getName())
                        .setObsoleteImmediately(true);
                    this.volatileObjectService.create(createRequest);
                } catch (VolatileObjectServiceException e) {
                    this.alerter.error(e);
                }
            }
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Public, so a direct call skips the failure reporting and wrapping done in run.
     * destroyInstance runs before remove, so a failed destroy leaves the stored record in place.
     */
    public void doDestroy(Ec2Instance instance) throws Ec2InstanceServiceException {
        this.ec2InstanceService.destroyInstance(instance);
        this.ec2InstanceService.remove(instance, false);
    }
}
