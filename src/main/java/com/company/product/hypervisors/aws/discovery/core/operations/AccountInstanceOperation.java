/*
 * Refreshes one EC2 instance of an AWS account. It discovers the instance by id in the given
 * region, passing alerter along, then hands the discovered context to updateInstance, which
 * compares it with stored data and saves the result.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class AccountInstanceOperation extends AbstractAwsEc2InstanceRefreshOperation {
    public AccountInstanceResponse run(AccountInstanceRequest request) throws AwsDiscoveryServiceException {
        try {
            AwsDiscoveryItem di = this.gr.reattach(request.getDi());
            AwsDiscoveryContext context = DiscoveryUtils.discoverInstance(
                di,
                request.getRegionUuid(),
                request.getInstanceId(),
                DatetimeUtils.getCurrentDatetime(),
                alerter);
            // updateInstance reads the discovered instance at index 0, so anything other than
            // exactly one match is rejected here. For example, zero results when the id does not
            // exist in that region.
            if (context.getEc2Instances().size() != 1) {
                throw new FeatureNotSupportedException("EC2 instance not found: " + request.getInstanceId());
            }
            Ec2Instance ec2Instance = this.updateInstance(di, request.getRegionUuid(), context);
            return new AccountInstanceResponse().setEc2Instance(ec2Instance);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
