/*
 * Reports how many Oracle database licensing units a job uses and whether the job stays within its
 * limits. checkLimitedItemUsage first gathers the licensed unit identifiers of the job's source
 * databases through getJobObjectSourceInfo. It then picks a limit state from either the workload
 * rules or the Oracle database limit. It returns those identifiers in the database slot of the
 * response, with every other item list empty. The class also maps the two generic creation
 * property classes to their Oracle database properties and reports ORACLE_DATABASES as its
 * allocation unit type.
 */
package com.company.product.hypervisors.oraclerman.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OracleRmanLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request)
            throws LicensingIntegrationException {
        try {
            Job job = request.getJob();
            JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
            List<LicensedUnitIdentifier> jobOracleDatabaseSources = jobSources.getSourceItems();

            // A workload license is judged by the inherited workload check. Any other license is
            // judged against the request's Oracle database limit.
            LicensingJobStatus.LIMIT_STATE limitState = request.isWorkloadLicense()
                    ? determineWorkloadLimitViolationState(request, jobOracleDatabaseSources)
                    : determineOracleDatabaseLimitViolationState(request, jobOracleDatabaseSources);

            // Of the eight lists, only the seventh is filled: it carries the database identifiers.
            // The socket state from the request is passed back as is.
            return new CheckLimitedItemUsageResponse(
                    Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(),
                    jobOracleDatabaseSources, Collections.emptyList(),
                    request.getSocketState(), limitState);
        } catch (Throwable t) {
            // Any Throwable, Errors included, surfaces as the one checked
            // LicensingIntegrationException. A ClassCastException from getJobObjectSourceInfo also
            // surfaces this way.
            throw new LicensingIntegrationException(t);
        }
    }

    private LicensingJobStatus.LIMIT_STATE determineOracleDatabaseLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> jobDatabaseSources) {
        Integer maxCount = request.getOracleDatabaseLimit();
        // A null limit means no database cap, so the job counts as within limits without asking
        // the service. With a limit of 5, the service decides from the job and its database
        // identifiers.
        boolean isJobLimits = maxCount == null || licensedUnitsManagementService.isJobInOracleDatabaseLimits(maxCount, request.getJob(), jobDatabaseSources);
        // The possibly null limit and the ORACLE_DATABASES unit type are handed to the inherited
        // state computation.
        return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.ORACLE_DATABASES, maxCount, isJobLimits);
    }

    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
        // The list is final so the lambda below can capture it and fill it.
        final List<LicensedUnitIdentifier> licensedUnitIdentifiers = new ArrayList<LicensedUnitIdentifier>();
        gr.read(
                () -> {
                    // The job's objects are read from the instance returned by gr.reattach, not
                    // from the caller's job.
                    final Job job = gr.reattach(outerJob);
                    for (JobObject jo : job.getObjects()) {
                        final String sourceVid = jo.getSourceVid();
                        // The cast expects each source vid to resolve to an OracleRmanDatabase or
                        // to null. Any other type throws ClassCastException.
                        final OracleRmanDatabase database = (OracleRmanDatabase) InventoryUtils.get(gr, sourceVid);
                        // Databases that are missing or have no identifiers add nothing.
                        // Identifiers are not de-duplicated, so two job objects on one database
                        // add its identifiers twice.
                        if (database == null || !CollectionUtils.isNotNullAndNotEmpty(database.getLicensedUnitIdentifiers())) {
                            continue;
                        }
                        licensedUnitIdentifiers.addAll(database.getLicensedUnitIdentifiers());
                    }
                }
        );
        // The two empty lists leave the other source categories blank.
        return new JobObjectSourceInfoResponse(licensedUnitIdentifiers, Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        final LicensingConstants.PROPERTY property;
        // Only these two property classes are supported. Any other value throws
        // FeatureNotSupportedException.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_ORACLE_DATABASE;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_ORACLE_DATABASE;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.ORACLE_DATABASES;
    }
}
