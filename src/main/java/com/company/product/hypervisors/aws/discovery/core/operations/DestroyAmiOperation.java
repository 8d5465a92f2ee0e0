/*
 * Destroys an AMI and removes its stored record. If either step fails and the request asks for it,
 * the AMI is reported to the volatile object service, identified by its id and name and marked
 * obsolete immediately. The original failure is then rethrown wrapped in
 * AwsDiscoveryServiceException either way.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AmiServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DestroyAmiOperation extends AbstractAwsDiscoveryOperation {
    @Autowired
    private AmiService amiService;

    public void run(DestroyAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            this.doDestroy(request.getAmi());
        } catch (Throwable t) {
            // A VolatileObjectServiceException from the report is only sent to alerter, so it does
            // not replace the original failure rethrown below.
            if (request.isCreateVolatileObjectOnFailure()) {
                Ami ami = request.getAmi();
                try {
                    ReportObjectCreatedRequest createRequest = (new ReportObjectCreatedRequest())
                        .setHvType(CommonConstants.HvType.AWS)
                        .setIntegrationObjectType(AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                        .setObjectType(AwsConstants.TYPE.AWS_AMI)
                        .setObjectIdentifier(ami.getId().toString())
                        .setObjectName(ami.getName())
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
     * destroyAmi runs first, so if it throws, remove is never reached and the stored record stays
     * in place.
     */
    private void doDestroy(Ami ami) throws AmiServiceException {
        this.amiService.destroyAmi(ami);
        this.amiService.remove(ami, false);
    }
}
