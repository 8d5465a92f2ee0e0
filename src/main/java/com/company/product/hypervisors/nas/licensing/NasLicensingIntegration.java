/*
 * Connects NAS file-share jobs to licensing, where usage is measured as total NAS size.
 * getJobObjectSourceInfo walks a job's objects inside gr.read. For each file-share source whose
 * target has a last savepoint of positive full size, it records the share's licensed unit
 * identifier and that size, keyed by job id. checkLimitedItemUsage and addJobState both start from
 * this scan. The first works out the limit state, either from the workload license or from NAS
 * size; the second hands the collected usage to the licensed units management service.
 */
package com.company.product.hypervisors.nas.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class NasLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
        try {
            final Job job = request.getJob();
            // The scan result supplies both the identifiers used in the NAS limit check and the
            // per-share usage returned to the caller.
            final JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
            final Collection<UsedNasInfo> jobFileShareSources = jobSources.getSourceNas();
            final List<LicensedUnitIdentifier> jobNasSources = jobSources.getSourceItems();
            final LicensingJobStatus.LIMIT_STATE limitState;
            // Workload licenses use the shared workload check. Otherwise the total from
            // getUsedNasCountTotal is passed on as usedBytes to the NAS size check.
            if (request.isWorkloadLicense()) {
                limitState = determineWorkloadLimitViolationState(request);
            } else {
                final Long usedBytes = licensedUnitsManagementService.getUsedNasCountTotal();
                limitState = determineNasLimitViolationState(request, jobNasSources, usedBytes);
            }

            // Only the NAS usage slot, the socket state and the limit state carry data; each other
            // collection is passed empty.
            return new CheckLimitedItemUsageResponse(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), jobFileShareSources, request.getSocketState(), limitState);
        } catch (Throwable t) {
            throw new LicensingIntegrationException(t);
        }
    }

    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
        final List<LicensedUnitIdentifier> fsListByJob = new ArrayList<>();
        final List<UsedNasInfo> usedNasInfo = new ArrayList<>();
        // The job is reattached and its objects walked inside gr.read, and results go into the two
        // lists declared outside the lambda. Both lists receive one entry per accepted object, so
        // they stay the same length and order.
        gr.read(() -> {
            final Job job = gr.reattach(outerJob);
            for (final JobObject jo : job.getObjects()) {
                final String sourceVid = jo.getSourceVid();
                final boolean isFileShare = InventoryTypeService.isFileShare(sourceVid);
                // Objects contribute nothing when the source is not a file share, the share or
                // target cannot be found, or the target has no last savepoint with a positive full
                // size.
                if (!isFileShare) {
                    continue;
                }

                final NasFileShare sourceFileShare = (NasFileShare) InventoryUtils.get(gr, sourceVid);
                if (sourceFileShare == null) {
                    continue;
                }

                final BackupObject targetObject = (BackupObject) InventoryUtils.get(gr, jo.getTargetVid());
                if (targetObject == null) {
                    continue;
                }

                final Savepoint lastSavepoint = targetObject.getLastSavepoint();
                if (lastSavepoint == null || lastSavepoint.getFullSize() <= 0) {
                    continue;
                }

                // the last identifier of the file share is used
                LicensedUnitIdentifier licensedUnitIdentifier = null;
                // If the share has no identifiers, licensedUnitIdentifier stays null and null is
                // still added to both lists.
                for (LicensedUnitIdentifier identifier : sourceFileShare.getLicensedUnitIdentifiers()) {
                    licensedUnitIdentifier = identifier;
                }

                // The map always holds a single entry; for job 42 with a full size of 2000000, it
                // is {42=2000000}.
                final Map<Long, Long> jobIdUsedSizeMap = new HashMap<>();
                jobIdUsedSizeMap.put(job.getId(), lastSavepoint.getFullSize());

                // Each entry is stamped with the current time when the scan runs.
                usedNasInfo.add(new UsedNasInfo(licensedUnitIdentifier, jobIdUsedSizeMap, new DateTime()));
                fsListByJob.add(licensedUnitIdentifier);
            }
        });

        // The middle collection is always empty, since this scan gathers only NAS sources.
        return new JobObjectSourceInfoResponse(fsListByJob, Collections.emptyList(), usedNasInfo);
    }

    @Override
    public void addJobState(Job job) throws Exception {
        final JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
        final Collection<UsedNasInfo> jobNasSources = jobSources.getSourceNas();
        // Only the NAS usage slot of the request is filled; the other two collections are empty.
        AddJobStateRequest request = new AddJobStateRequest(job.getId(), Collections.emptyList(), jobNasSources, Collections.emptyList(), job.getHvType());
        licensedUnitsManagementService.addJobState(request);
    }

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        final LicensingConstants.PROPERTY property;
        // Only the two hypervisor-creation property classes map to NAS properties; any other class
        // throws FeatureNotSupportedException.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_NAS;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }

        return property;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.TOTAL_NAS_SIZE;
    }

    /**
     * Determine nas limit violation state licensing job status . limit state.
     *
     * @param request        the request
     * @param jobNasSources  the job nas sources
     * @param usedBytes      the used bytes
     * @return the licensing job status . limit state
     */
    private LicensingJobStatus.LIMIT_STATE determineNasLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> jobNasSources, Long usedBytes) {
        Long maxFileSize = request.getNasSizeLimit();
        // When usedBytes is zero or negative, isJobLimits is false and the service check is not
        // called.
        final boolean isJobLimits = (usedBytes > 0) && licensedUnitsManagementService.isJobInNasLimits(maxFileSize, request.getJob(), jobNasSources, usedBytes);
        // A converted count of 0 is passed on as null.
        final Integer maxCount = LicensingUtils.convertNasToWorkloads(usedBytes, true);
        return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.TOTAL_NAS_SIZE, maxCount == 0 ? null : maxCount, isJobLimits);
    }
}
