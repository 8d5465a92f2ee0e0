/*
 * Records a job's used items as Oracle database usage by passing the request's job id and used
 * items to the licensed-units service inherited from the base class.
 */
package com.company.product.hypervisors.oraclerman.licensing;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

@Service
public class OracleRmanResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {

    @Override
    public void addJobResourceUsage(AddJobStateRequest request) {
        licensedUnitsManagementService.addOracleDatabaseUsage(request.getJobId(), request.getUsedItems());
    }

}
