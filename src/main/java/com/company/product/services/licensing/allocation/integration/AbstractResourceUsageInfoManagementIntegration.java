/*
 * Base implementation of the resource usage integration that turns each request into two calls on
 * the injected licensed-units service: first the VM items, then the hosts. Subclasses inherit both
 * methods and the protected service field.
 */
package com.company.product.services.licensing.allocation.integration;

import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractResourceUsageInfoManagementIntegration implements ResourceUsageInfoManagementIntegration {

    /**
     * Filled by Spring field injection, so it is null in an instance created with new outside the
     * container.
     */
    @Autowired
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    @Override
    public void addJobResourceUsage(AddJobStateRequest addJobStateRequest) {
        // Only the job id, used items, hosts and job type are passed on. The same job id keys both
        // calls, and VM usage is recorded before host usage.
        licensedUnitsManagementService.addSharedVmUsage(addJobStateRequest.getJobId(), addJobStateRequest.getUsedItems(),
                addJobStateRequest.getJobType());
        licensedUnitsManagementService.addHostUsage(addJobStateRequest.getJobId(), addJobStateRequest.getUsedHosts(),
                addJobStateRequest.getJobType());
    }

    @Override
    public void addMonitoringResourceUsage(AddMonitoringStateRequest addMonitoringStateRequest) {
        licensedUnitsManagementService.addMonitoredVmItemsUsage(addMonitoringStateRequest.getTenantId(),
                addMonitoringStateRequest.getUsedVmItems());
        licensedUnitsManagementService.addMonitoringHostUsage(addMonitoringStateRequest.getTenantId(),
                addMonitoringStateRequest.getUsedHosts());
    }

}
