/*
 * Records a job's resource usage by passing the request's used items to the licensed-units service
 * as Office 365 user usage against the request's job id.
 */
package com.company.product.hypervisors.office365.licensing;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import org.springframework.stereotype.Service;

@SuppressWarnings("deprecation")
@Service
public class Office365ResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {

	@Override
	public void addJobResourceUsage(AddJobStateRequest request) {
		licensedUnitsManagementService.addOffice365UserUsage(request.getJobId(), request.getUsedItems());
	}
}
