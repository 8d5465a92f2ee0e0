/*
 * Finds the savepoint of one AMI in AWS and attaches it to the stored AMI. The AMI id comes from
 * the request's Ami, and the lookup uses the reattached discovery item and the region id. The
 * request's instance type is set on the savepoint before it is passed to amiService.addSavepoint
 * together with that Ami.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.model.Savepoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AwsAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractAwsDiscoveryOperation {
    @Autowired
    private AmiService amiService;

    public void run(AccountSavepointsRequest request) throws AwsDiscoveryServiceException {
        try {
            String amiId = request.getAmi().getAmiId();
            Savepoint savepoint = DiscoveryUtils.discoverSavepoint(
                this.gr.reattach(request.getDi()),
                request.getRegionId(),
                amiId,
                alerter);
            // The localized not-found exception thrown here is itself caught below and wrapped in
            // a second AwsDiscoveryServiceException.
            if (savepoint == null) {
                throw new AwsDiscoveryServiceException(
                    Lang.get("aws.services.ami.add.sp.cannot.find.savepoint", new Object[] {amiId}));
            } else {
                // Overwrites whatever instance type discovery produced with the one from the
                // request.
                savepoint.setInstanceType(request.getInstanceType());
                this.amiService.addSavepoint(request.getAmi(), savepoint);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
