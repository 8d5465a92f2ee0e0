/*
 * Spring service that records a job's NAS usage by passing the request's job id and used-NAS info
 * to addNasUsage.
 */
package com.company.product.hypervisors.nas.licensing;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

@Service
public class NasResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {

    @Override
    public void addJobResourceUsage(AddJobStateRequest request) {
        // No other field of the request, such as the hypervisor type, is read here.
        licensedUnitsManagementService.addNasUsage(request.getJobId(), request.getUsedNasInfo());
    }
}
