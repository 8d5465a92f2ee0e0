/*
 * Tape cartridge category of global search. search hands off to the cartridge service, DAO and
 * query builder. getDetail loads one cartridge by vid and fills a TapeCartridgeDetailResponse in
 * three steps: cartridge fields with device and lock data, the blocking jobs, then a savepoint
 * summary of the backup objects stored on the cartridge. The device and backup object lookups run
 * inside gr.read blocks, and any failure after validation is wrapped in
 * GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.backup.GlobalSearchBackupObjectDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.globalsearch.dto.tape.TapeCartridgeDetailResponse;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeCartridgeIntegration implements GlobalSearchCategoryIntegration
{
    @Autowired
    GlobalSearchTapeCartridgeService globalSearchTapeCartridgeService;
    @Autowired
    LockService lockService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private JobService jobService;
    @Autowired
    private TapeBackupService tapeBackupService;

    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException
    {
        try
        {
            return globalSearchTapeCartridgeService.search(searchText, limit);
        }
        catch (Throwable t)
        {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public TapeCartridgeDetailResponse getDetail(String vid, Integer clientTimeOffsetToUtc)
            throws GlobalSearchServiceException
    {
        // This check runs before the try, so an empty vid fails with the validation error itself
        // and is not wrapped.
        ValidationUtils.assertNotEmpty(vid, "common.error.empty.value", new Object[]{"vid"});

        TapeCartridgeDetailResponse detailResponse = new TapeCartridgeDetailResponse();

        try
        {
            // The vid is resolved through the generic resolver into the cartridge that the three
            // steps below read.
            TapeCartridge details = InventoryUtils.get(gr, vid);

            setDetailsForResponse(detailResponse, details);

            setJobsForResponse(detailResponse, details);

            setGlobalSearchBackupObjectForResponse(details, detailResponse);

            return detailResponse;
        }
        catch (Throwable t)
        {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * If the cartridge holds no backup objects, gsBo stays unset; otherwise the same id array is
     * used for both the savepoint count and the latest savepoint time.
     */
    private void setGlobalSearchBackupObjectForResponse(TapeCartridge tapeCartridge, TapeCartridgeDetailResponse detailResponse) throws Exception
    {
        gr.read(() ->
        {
            List<BackupObject> backupObjects = tapeBackupService.getListBoByTapeCartridge(tapeCartridge);
            if (!backupObjects.isEmpty())
            {
                GlobalSearchBackupObjectDto dto = new GlobalSearchBackupObjectDto();
                Long[] backupObjectIds = CommonUtils.extractIds(backupObjects);
                int count = tapeBackupService.getSavepointCount(backupObjectIds);
                dto.setRecPoints(count);
                DateTime timestamp = tapeBackupService.getLatestSavepoint(backupObjectIds);
                dto.setLastPoint(timestamp);
                detailResponse.setGsBo(dto);
            }
        });
    }

    /**
     * The base DTO is built first, because the device and lock steps write into it before it is
     * attached to the response.
     */
    private void setDetailsForResponse(TapeCartridgeDetailResponse detailResponse, TapeCartridge details) throws Exception
    {
        TapeCartridgeDto dto = getTapeCartridgeDto(details);

        setTapeDeviceInfo(details, dto);

        setLockedInfo(details, dto);

        detailResponse.setDetails(dto);
    }

    /**
     * Dependent jobs are requested with filter ALL, but only the blocking jobs are mapped; when
     * there are none, setJobs is never called.
     */
    private void setJobsForResponse(TapeCartridgeDetailResponse detailResponse, TapeCartridge details) throws JobServiceException
    {
        GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(details, Job.FILTER_TYPE.ALL));
        if (CollectionUtils.isNotEmpty(response.getBlockingJobs()))
        {
            List<Job> jobs = response.getBlockingJobs();

            List<JobItemDto> jobInfoDtos = new ArrayList<>();

            jobs.forEach(j ->
            {
                // Each job keeps its id and name, and its hypervisor type and job type are
                // converted to the API enums.
                JobItemDto jobItemDto = new JobItemDto()
                        .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, j.getHvType()))
                        .setId(j.getId())
                        .setName(j.getName())
                        .setType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, j.getType()));

                jobInfoDtos.add(jobItemDto);
            });

            detailResponse.setJobs(jobInfoDtos);
        }
    }

    private void setLockedInfo(TapeCartridge details, TapeCartridgeDto dto)
    {
        LockedStatus lockedStatus = lockService.getLockedStatus(details);
        dto.setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(getLockReasons(lockedStatus));
    }

    /**
     * The device is read from the cartridge returned by gr.reattach inside the read block; without
     * a device, the attached flag, device id and device name are left unset.
     */
    private void setTapeDeviceInfo(TapeCartridge details, TapeCartridgeDto dto) throws Exception
    {
        gr.read(() ->
        {
            TapeDevice tapeDevice = gr.reattach(details).getDevice();
            if (tapeDevice != null)
            {
                dto.setAttachedDevice(tapeDevice.getStateInfo().getAttached());
                dto.setDeviceId(tapeDevice.getId())
                        .setDeviceName(tapeDevice.getName());
            }
        });
    }

    private TapeCartridgeDto getTapeCartridgeDto(TapeCartridge details)
    {
        return new TapeCartridgeDto()
                .setUuid(details.getUuid())
                .setVid(InventoryTypeService.toVid(details))
                .setBarcode(details.getBarcode())
                .setName(details.getName())
                .setStatus(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATUS.class, details.getStatus()))
                .setContents(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_CONTENTS.class, details.getContents()));
    }

    /**
     * Reasons are returned only when the status is exclusive or shared, so an unlocked status
     * gives an empty set even if it lists reasons. Each reason is converted to the API enum and
     * collected into a set, which drops duplicates after conversion.
     */
    private Collection<ApiConstants.LOCK_REASON> getLockReasons(LockedStatus lockedStatus)
    {
        boolean locked = lockedStatus.isExclusive() || lockedStatus.isShared();
        Collection<LockingConstants.LOCK_REASON> lockReasons = locked ? lockedStatus.getLockReasons() : Collections.emptySet();
        return lockReasons.stream()
                .map(item -> DtoHelperService.convertTo(ApiConstants.LOCK_REASON.class, item))
                .collect(Collectors.toSet());
    }
}
