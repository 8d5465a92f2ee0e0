/*
 * Refreshes one AMI of an AWS account on request. It discovers the image by id in the given
 * region, stamped with the current time, then merges and saves it under the request's replica UUID
 * through updateAmi.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class AccountAmiOperation extends AbstractAwsAmiRefreshOperation {
    public AccountAmiResponse run(AccountAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            final AwsDiscoveryItem di = this.gr.reattach(request.getDi());
            Ami ami = DiscoveryUtils.discoverImage(
                di,
                request.getRegionUuid(),
                request.getAmiId(),
                DatetimeUtils.getCurrentDatetime());
            // A missing image becomes FeatureNotSupportedException, which the catch below wraps
            // like any other failure.
            if (ami == null) {
                throw new FeatureNotSupportedException("AMI not found: " + request.getAmiId());
            }
            ami = this.updateAmi(request.getReplicaUuid(), di, request.getRegionUuid(), ami);
            return new AccountAmiResponse().setAmi(ami);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
