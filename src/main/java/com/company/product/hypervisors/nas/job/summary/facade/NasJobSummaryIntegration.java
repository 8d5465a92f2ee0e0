/*
 * Builds job summary data for NAS jobs: summaries of single job objects, savepoint-listing info
 * for file shares, and size info for a target's components. getSummaryInfo decodes a resource vid
 * and accepts only job objects that sit in a job container. It then delegates to
 * createJobObjectSummary, which adds a placeholder target description when the job object has no
 * target yet. The class also reports that NAS jobs use transporters that are fixed on both sides,
 * and NasFileShareService supplies the source transporter of a file share. The overridden collect
 * accepts no job type.
 */
package com.company.product.hypervisors.nas.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class NasJobSummaryIntegration extends AbstractJobSummaryIntegration {
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private NasFileShareService nasFileShareService;

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            // The switch has only a default branch, so every job type ends in
            // FeatureNotSupportedException, which the catch below wraps.
            switch (job.getType()) {
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }


    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // The vid is split into a type string and a numeric id; a type string that
            // ResourceConstants.TYPE does not recognise yields null and is rejected just below.
            final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            final ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            if (resourceNonHvType == null) {
                throw new FeatureNotSupportedException("resource type is not supported");
            }
            final Object dto;
            switch (resourceNonHvType) {
                case JOB_OBJECT:
                    // A job object summary is served only when a container vid is given and it
                    // refers to a job; a missing or non-job container is rejected.
                    if (containerVid == null || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                        throw new FeatureNotSupportedException("request type is not supported");
                    }
                    final JobObject jo = InventoryUtils.getExisting(gr, vidInfo);
                    dto = createJobObjectSummary(jo, jeStepVid);
                    break;
                default:
                    throw new FeatureNotSupportedException("resource type is not supported");
            }

            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // Only NasFileShare sources are supported; the uuid is read after the cast, so the
        // instanceof check must come first.
        if (!(sourceItem instanceof NasFileShare)) {
            throw new FeatureNotSupportedException("unsupported source");
        }

        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName(), null, ((NasFileShare) sourceItem).getUuid());
    }

    /**
     * This method and the two after it return true for every job, whatever its contents.
     */
    @Override
    protected boolean isJobUsesTransporters(Job job) {
        return true;
    }

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected Long getFixedSourceTransporterId(com.company.product.services.core.model.Identifiable sourceItem, String targetStorageCurrentVid) {
        // Non-file-share sources return null, meaning no fixed transporter. For a file share,
        // targetStorageCurrentVid is ignored and the share's own transporter decides the id.
        if (sourceItem instanceof NasFileShare) {
            return nasFileShareService.getTransporter((NasFileShare) sourceItem).getId();
        }
        return null;
    }

    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {

        MappedItemDto targetDto = null;
        // A placeholder target is built only when the job object has no target vid yet; otherwise
        // targetDto stays null and the summary service is given only the job object.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }

        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);

    }

    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();
        final Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        final Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);

        Identifiable mappedTarget = null;
        // The parent prefers the target LU vid and falls back to the target storage vid; if both
        // are null, or the lookup finds nothing, the parent name and parent vid stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if (null != targetVid) {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }

        // The target has no vid yet, so the placeholder carries no vid, a zero size, an UNKNOWN
        // power state, zero savepoints and no last-savepoint time. Only the name, parent, mapped
        // storages and savepoint timestamp come from the job object.
        targetDto.setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);

        return targetDto;
    }

    @Override
    public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid) {
        List<String> skippedComponent = new ArrayList<>();
        BackupObject targetObject = InventoryUtils.get(gr, targetVid);
        // -1 marks an unknown size and is kept when the target or its last savepoint is missing.
        long totalFolderSizeOnHost = -1;

        if (targetObject != null) {
            Savepoint lastSavepoint = targetObject.getLastSavepoint();
            if (lastSavepoint != null) {
                // Integer division truncates: a full size of 5000 gives 4, and any size below 1024
                // gives 0.
                totalFolderSizeOnHost = lastSavepoint.getFullSize() / 1024L;
            }
        }

        // skippedComponent is always empty here, and the other two numeric fields are fixed at 0
        // and -1.
        return new GetMarkedComponentsInfoResponse(0, totalFolderSizeOnHost, -1L, skippedComponent);
    }

}
