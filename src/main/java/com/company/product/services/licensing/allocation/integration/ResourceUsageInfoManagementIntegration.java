/*
 * Contract with two entry points, one per request type (job usage and monitoring usage), each
 * taking a single request object and returning nothing.
 */
package com.company.product.services.licensing.allocation.integration;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;

/**
 * Allows to set resource usage data into licensing services
 *
 */
public interface ResourceUsageInfoManagementIntegration {
    void addJobResourceUsage(final AddJobStateRequest addJobStateRequest);

    void addMonitoringResourceUsage(final AddMonitoringStateRequest addMonitoringStateRequest);
}
