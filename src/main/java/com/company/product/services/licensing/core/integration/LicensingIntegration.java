/*
 * Contract for a job type's licensing: checking limited-item usage, describing a job's sources,
 * registering job state, and mapping property classes and unit types. The monitoring methods have
 * defaults, so an implementation needs them only when it supports monitoring.
 * AbstractSharedLicensingIntegration supplies the job-source, state, limit-check and description
 * methods shared by implementations.
 */
package com.company.product.services.licensing.core.integration;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageResponse;

/**
 * Common licensing interface that Job Templates may implement.
 */
public interface LicensingIntegration {
    CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest checkLimitedItemUsageRequest) throws LicensingIntegrationException;

    JobObjectSourceInfoResponse getJobObjectSourceInfo(final Job job) throws Exception;

    void addJobState(final Job job) throws Exception;

    LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass);

    AllocationInfo.UNIT_TYPE getAllocationUnitType();

    /**
     * Implementations without monitoring state inherit this empty body.
     */
    default void addMonitoringState() throws LicensingIntegrationException {
        // No-op by default.
    }

    /**
     * The default returns null rather than an empty response, so callers must handle null for
     * integrations that don't override it.
     */
    default CheckLimitedMonitoringItemUsageResponse checkValidLimitedMonitoringItemUsages(CheckLimitedMonitoringItemUsageRequest request) throws LicensingIntegrationException {
        return null;
    }

    /**
     * Expected to set the identifier's description from its protected items; the shared
     * implementation logs failures instead of throwing.
     */
    void updateDescription(LicensedUnitIdentifier licensedUnitIdentifier);
}
