/*
 * Exposes job management to remote callers: it reads, edits, saves, clones, runs, stops, merges
 * and deletes jobs, lists savepoints, and manages replicas and the data consistency check. Each
 * public method checks its input through ValidationUtils, loads entities through gr, hands the
 * work to JobService, SavepointService, PolicyService or a hypervisor integration, and wraps
 * failures in JobManagementException. Editing follows a lock protocol: getJobForEditing hands out
 * a lock uuid, refreshExclusiveLock keeps it alive, and saveJob or dropExclusiveLock ends the
 * edit. The class keeps no mutable state of its own: the injected services, the savepoint list cap
 * and a settings flag for the data consistency check are all it shares across calls. saveJob and
 * cloneJob open file streams for site recovery email attachments and close them in their finally
 * blocks.
 */
package com.company.product.services.job.management.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.IdListResponse;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticRequest;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticResponse;
import com.company.product.api.services.job.management.JobManagement;
import com.company.product.api.services.job.management.JobManagementException;
import com.company.product.api.services.job.management.call.CanMergeJobRequest;
import com.company.product.api.services.job.management.call.CanMergeJobResponse;
import com.company.product.api.services.job.management.call.MergeJobRequest;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationRequestDto;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationResponseDto;
import com.company.product.api.services.job.management.dto.CheckReplicationStateResponse;
import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.GetDependentJobsResponseDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.MergeJobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.RemoveJobResponseDto;
import com.company.product.api.services.job.management.dto.ReplicaStateDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobPriorityDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsAttachmentDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CanMergeJobServiceRequest;
import com.company.product.services.job.management.core.call.CanMergeJobServiceResponse;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobFilter;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.facade.security.JobRevertibleClosure;
import com.company.product.services.job.management.facade.security.JobRevertingSupport;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusServiceException;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(JobManagement.class)
public class JobFacade implements JobManagement {

    /**
     * Number of savepoint DTOs getSavepoints returns when the caller passes no limit; the newest
     * savepoints are kept and older ones are cut off.
     */
    private static final int MAXIMUM_SAVEPOINT_LIST = 1000;

    /**
     * Does most of the work: lookups by name, locking, saving, running, stopping, merging and
     * dependency checks all go through this service.
     */
    @Autowired
    private JobService jobService;

    @Autowired
    private GenericResolver gr;

    /**
     * Gives the shared/exclusive lock state and lock reasons of jobs and savepoints.
     * getJobForEditing uses it to tell a running job from an idle one, and toMergeJobDto uses it
     * to tell a job being edited.
     */
    @Autowired
    private LockService lockService;

    /**
     * Only used in toDto, to flag jobs that violate the current license.
     */
    @Autowired
    private LicensingService licensingService;
    
    /**
     * Converts between job entities and DTOs, including savepoint and savepoint metadata DTOs, and
     * computes effective schedules.
     */
    @Autowired
    private JobDtoConversionService jobDtoConversionService;
    
    @Autowired
    private DtoHelperService dtoHelperService;
    
    @Autowired
    private InventoryNodeService inventoryNodeService;


    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * saveJob runs this once per job editor step before saving an existing job, passing the stored
     * and the incoming DTO.
     */
    @Autowired
    private JobRevertibleClosure revertibleClosure;
    
    /**
     * The job-specific alerter. changeBulkJobsDestination logs its progress through it, and
     * getJobForEditing logs failures to release a lock through it.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private PolicyService policyService;

    @Autowired
    private SelfBackupService selfBackupService;

    /**
     * Holds the "system.data.consistency.check.finished" flag that the data consistency check
     * methods read and write.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Supplies the "site-recovery" folder from which cloneJob reopens email attachment files.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Only used in getSavepoints, to read the repository's own clock when immutable savepoints
     * must be checked.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;


    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public IdListResponse getJobId(String name) throws JobManagementException {
        // The name is checked with a length argument of 3 before any lookup. Every job returned by
        // getByName adds its id, so one name can give several ids or none.
        ValidationUtils.assertNotEmpty(name, 3, "common.error.length.value", "name");

        try {
            List<Job> jobList = jobService.getByName(name);
            List<Long> idList = CommonUtils.extractIdsToList(jobList);
            return new IdListResponse(idList);
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewJob(authentication, #id)")
    public <T extends JobDto> T getJob(Long id) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        // The lookup stays outside the try because getJobInternal already throws
        // JobManagementException. A missing job reaches the caller without being wrapped a second
        // time.
        Job job = getJobInternal(id);

        try {
            // A plain view has no lock uuid and is not marked as editing a running job.
            return toDto(job, null, false);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<JobDto> getJobs(Long[] idList) throws JobManagementException {
        // An empty or missing id array is rejected before any lookup.
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");

        try {
            List<JobDto> dtoList = new ArrayList<>(idList.length);
            // Job types the caller may view. Jobs of other types are dropped silently, not
            // rejected, so the response can be shorter than idList. For example, ids [5, 9] where
            // job 9 has a type outside this list return only job 5's DTO.
            List<Job.TYPE> jts = jobService.collectCanViewJobTypes();

            for (Long id : idList) {
                // A missing id throws inside the try, so the whole call fails and its exception is
                // wrapped again by the catch below.
                Job job = getJobInternal(id);
                if (jts.contains(job.getType())) {
                    dtoList.add(toDto(job, null, false));
                }
            }

            return new ListResponse<>(dtoList);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public boolean hasAnyImmutableBackup(Long jobIdList[]) throws JobManagementException {
        try {
            // No validation here; jobIdList goes to the service exactly as received.
            return jobService.hasAnyImmutableBackup(jobIdList);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean checkReplicaPowerOn(String replicaVid) {
        // The replica VM must exist in inventory. Only the ON power state gives true; any other
        // state gives false.
        VirtualMachine vm = InventoryUtils.getExisting(gr, replicaVid);
        return vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON;
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public ListResponse<MergeJobDto> getListJobs(ListRequest request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");

        try {
            // When the request has no filter, jobs come back sorted by name.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter.createSortedBy(JobFilter.NAME);
            // The DataFilter is converted into JobFilter criteria. The ListResult carries one page
            // of jobs together with the total count of all matches.
            ListResult list = gr.getList(Job.class, FilterUtils.convertCriteria(JobFilter.class, filter));

            List<Job> jobs = list.getList();

            List<MergeJobDto> dtoList = new ArrayList<>(jobs.size());
            for (Job job : jobs) {
                // Each entry is a light MergeJobDto. Building it queries the job's lock status and
                // its replication-from-backup state, so it costs one service round trip per job.
                dtoList.add(toMergeJobDto(job));
            }
            // The total count sent back is the overall match count, not the size of this page, so
            // the client can page.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_EDIT_BACKUP_JOB_OPTIONS", "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS" })
    public ListResponse<ScheduleDto> getEffectiveSchedules(@N Long excludeJobId, Long[] idList) throws JobManagementException {
        // excludeJobId may be null. When given, it must be a valid id; that job is left out of the
        // effective schedule calculation.
        ValidationUtils.assertNullOrValidId(excludeJobId, "common.error.valid.id", "id");
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");

        try {
            return new ListResponse<>(jobDtoConversionService.getEffectiveSchedules(excludeJobId, idList));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canGetJobForEditing(authentication, #id)")
    public <T extends JobDto> T getJobForEditing(Long id, @N String lockUuid) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        Job job = getJobInternal(id);
        boolean wasCreated = false;
        T dto;
        try {
            // The lock status is read before any lock is taken. It decides whether this edit
            // targets a running job.
            LockedStatus lockedStatus = lockService.getLockedStatus(job);
            // A job counts as running only when its exclusive lock lists RUN among its reasons. A
            // shared lock or an exclusive EDIT lock does not count.
            boolean isRunningJob = lockedStatus.isExclusive() && lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.RUN);

            // Checks whether the caller's lockUuid (possibly null) already holds the lock for this
            // job; the running flag is passed along so the right kind of lock is checked.
            boolean isLocked = jobService.isLocked(lockUuid, id, isRunningJob);
            // An idle job the caller has not locked gets a fresh editing lock. wasCreated records
            // this so the catch block can release exactly this lock if building the DTO fails.
            if (!isLocked && !isRunningJob) {
                lockUuid = jobService.lockJobForEditing(job);
                wasCreated = true;
            } else {
                // This branch covers both a running job and a job the caller already holds. Only a
                // running job not yet locked by the caller gets a new running-edit lock here, and
                // that lock is not released on failure.
                if (!isLocked) {
                    lockUuid = jobService.lockRunningJobForEditing(job.getId());
                }
                //return lock info + dto from json string (from save slot)
                if (job.getSaveSlot() != null) {
                    Gson gson = SerializationUtils.getSharedGsonInstance();
                    return (T) gson.fromJson(job.getSaveSlot(), JobDto.class).setLockUuid(lockUuid);
                }
            }
            // In all other cases the DTO is built from the stored job and carries the lock uuid
            // and the running-edit flag.
            dto = toDto(job, lockUuid, isRunningJob);
        } catch (Throwable t) {
            //in case something went wrong after 'lockJobForEditing' method was executed we drop lock to be consistent
            if (wasCreated) {
                // Only a lock created in this call is dropped. A failure to drop it is logged, not
                // thrown, so the caller sees the original error instead of the cleanup error.
                try {
                    jobService.dropExclusiveLock(lockUuid);
                } catch (JobServiceException e) {
                    alerter.error(e);
                }
            }
            throw new JobManagementException(t);
        }

        return dto;
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canGetJobForEditing(authentication, #id)")
    public String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobManagementException {
        try {
            // Extends the lifetime of an editing lock. isEditRunningJob must match how the lock
            // was taken in getJobForEditing, and the returned uuid is the one to use from then on.
            return jobService.refreshExclusiveLock(uuid, id, isEditRunningJob);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditBasedOnType(authentication, #jobType)")
    public void dropExclusiveLock(String uuid, ApiConstants.JOB_TYPE jobType) throws JobManagementException {
        try {
            // jobType takes part only in the authorization expression; the lock is found by uuid
            // alone.
            jobService.dropExclusiveLock(uuid);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobSchedule(authentication, #jobType)")
    public boolean checkSchedulesConflictsWithSelfBackup(ApiConstants.JOB_TYPE jobType, ScheduleDto[] dtos) throws JobManagementException {
        try {
             // Without schedules, or in multitenant mode, no conflict check runs and the method
             // answers true.
             if (dtos != null && !VersionService.isMultitenantMode()) {
                 for (ScheduleDto scheduleDto: dtos) {
                     // Disabled schedules are ignored. The method returns false at the first
                     // conflict it finds and true if none is found.
                     if (scheduleDto.getEnabled()) {
                         // A schedule with no type or TRIGGER type, and no retention type or
                         // RUN_AFTER_JOB, fires after another item. Its own timing cannot be
                         // checked, so the triggering job's timing is checked instead.
                         if ((scheduleDto.getType() == null || scheduleDto.getType() == ApiConstants.ScheduleType.TRIGGER) &&
                                 (scheduleDto.getScheduleRetentionType() == null || scheduleDto.getScheduleRetentionType() == ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB)) {
                             TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(scheduleDto.getTriggerItem());
                             // Only job triggers are followed. A trigger item of any other
                             // inventory type leads to no check at all for this schedule.
                             if (InventoryUtils.is(typeInfo, ResourceConstants.TYPE.JOB)) {
                                 Pair<String, Long> jobInfo = InventoryTypeService.fromVid(scheduleDto.getTriggerItem());
                                 Long triggerItemId = jobInfo.getTwo();
                                 Job jobTrigger = getJobInternal(triggerItemId);
                                 // Only the triggering job's enabled schedules without a trigger
                                 // item of their own are tested. For example, if job A runs after
                                 // job B and B has a daily time-based schedule, that daily
                                 // schedule is compared with self backup. If B is itself triggered
                                 // by another job, nothing is checked, because the chain is
                                 // followed just one step.
                                 List<Schedule> scheduleList = jobService.getEnabledSchedulesFor(jobTrigger);
                                 for (Schedule jobSchedule: scheduleList) {
                                     if (jobSchedule.getTriggerItem() == null) {
                                         if (selfBackupService.hasScheduleConflicts(jobSchedule)) {
                                             return false;
                                         }
                                     }
                                 }
                             }
                         } else {
                             // Any other schedule is turned into a Schedule entity so its own
                             // timing can be compared with the self backup schedule.
                             Schedule jobSchedule = DtoHelperService.create(scheduleDto);
                             if (selfBackupService.hasScheduleConflicts(jobSchedule)) {
                                 return false;
                             }
                         }
                     }
                 }
             }
        } catch (Exception e) {
            throw new JobManagementException(e);
        }

        return true;
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canSave(authentication, #dto)")
    public SaveJobResponseDto saveJob(JobDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        // Duplicate schedule positions are rejected before options are read or any stream is
        // opened.
        assertNotDuplicatedSchedulePosition(dto.getSchedules());

        // The options object is read without a null check, so a DTO without options cannot get
        // past this point.
        JobOptionsDto jobOptionsDto = dto.getOptions();
        // Script timeout ranges are enforced only when the script runs in ALWAYS mode; other modes
        // keep whatever timeout was sent.
        if(ApiConstants.SCRIPT_EXECUTION_MODE.ALWAYS == jobOptionsDto.getPostScriptExecutionMode()){
            validateJobOptionScriptTimeout(jobOptionsDto.getPostScriptTimeoutInSecs(), jobOptionsDto.getPostScriptTimeoutType(), false);
        }
        if(ApiConstants.SCRIPT_EXECUTION_MODE.ALWAYS == jobOptionsDto.getPreScriptExecutionMode()){
            validateJobOptionScriptTimeout(jobOptionsDto.getPreScriptTimeoutInSecs(), jobOptionsDto.getPreScriptTimeoutType(), true);
        }

        // Collects every attachment stream opened while preparing the request, so the finally
        // block can close them whether the save succeeds or throws.
        List<BufferedInputStream> inputStreamList = new ArrayList<>();
        try {
            // Only an existing job goes through the per-step closure. It gets the stored job as a
            // DTO plus the incoming DTO, once for each editor step in enum declaration order. New
            // jobs skip this.
            if (dto.getId() != null) {
                JobDto source = jobDtoConversionService.create(getJobInternal(dto.getId()));
                for (ApiConstants.JOB_EDITOR_STEPS step : ApiConstants.JOB_EDITOR_STEPS.values()) {
                    revertibleClosure.runAs(source.getType(), step, source, dto, JobRevertingSupport.jobSteps.get(step));
                }
            }
            // Uploaded files from the current remote call are attached to the matching site
            // recovery email actions before the DTO is handed to the service.
            processUploadedFilesForSiteRecovery(dto.getActions(), inputStreamList);
            SaveJobRequest request = new SaveJobRequest().setDto(dto).setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()));
            // The storage type changes the options before saving. DISK and NEW_VM targets drop
            // tape appending. TAPE targets always use ACTIVE full backup mode, whatever the client
            // sent. Any other type is refused.
            switch (dto.getTargetStorageType()) {
                case DISK:
                case NEW_VM:
                    request.getDto().getOptions().setTapeAppending(null);
                    break;
                case TAPE:
                    request.getDto().getOptions().setFullBackupMode(ApiConstants.FULL_BACKUP_MODE.ACTIVE);
                    break;
                default:
                    throw new FeatureNotSupportedException("Target type " + dto.getTargetStorageType() + " is not supported: ");
            }
            return jobService.saveJob(request);
        } catch (JobServiceException | IOException e) {
            throw new JobManagementException(e);
        } finally {
            // A failure to close one stream is swallowed so the loop still closes the others; the
            // save's own outcome is not changed by close errors.
            if (!inputStreamList.isEmpty()) {
                for (BufferedInputStream inputStream : inputStreamList) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canChangeBulkJobsDestination(authentication)")
    public ChangeBulkJobsDestinationResponseDto changeBulkJobsDestination(ChangeBulkJobsDestinationRequestDto request) throws JobManagementException {
        // The request, its job id list and its destination vid are all checked before any job is
        // touched.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getDestinationVid(), "common.error.empty.value", "request.destinationVid");

        try {
            Long[] jobIds = request.getJobIds();
            String destinationVid = request.getDestinationVid();
            boolean isKeepOldBackups = request.isKeepOldBackups();

            // The destination must exist. Its name is looked up once and used in every log message
            // below.
            Identifiable destination = InventoryUtils.getExisting(gr, destinationVid);
            String destinationName = destination.getName();

            // keepOldBackups chooses what each moved object does on its next run:
            // FORGET_KEEP_TARGET when true, FORGET_REMOVE_TARGET when false.
            SourceObjectDto.NEXT_RUN_ACTION nextRunAction = isKeepOldBackups ?
                    SourceObjectDto.NEXT_RUN_ACTION.FORGET_KEEP_TARGET :
                    SourceObjectDto.NEXT_RUN_ACTION.FORGET_REMOVE_TARGET;

            // Collects the vids of jobs whose change failed, to report them back instead of
            // stopping the whole batch.
            List<String> failedJobs = new ArrayList<>();

            for (Long jobId : jobIds) {

                // Opening the job for editing takes a lock like the edit dialog does. It runs
                // outside the per-job try, so a job that cannot be opened aborts the whole batch
                // through the outer catch, and jobs not yet reached are left unchanged.
                JobDto dto = getJobForEditing(jobId, null);

                String jobName = dto.getName();

                try {
                    boolean hasJobChange = false;
                    alerter.l7info("services.job.bulk.change.destination.job.start", jobName, destinationName, destinationVid, isKeepOldBackups);

                    for (JobObjectDto jobObjectDto : dto.getObjects()) {

                        // The source and the current target storage must both still exist; if
                        // either is missing, the per-job catch records this job as failed.
                        Identifiable source = InventoryUtils.getExisting(gr, jobObjectDto.getSourceVid());
                        String sourceName =  source.getName();

                        String currentTargetStorageVid = jobObjectDto.getTargetStorageVid();
                        Identifiable currentTargetStorage = InventoryUtils.getExisting(gr, currentTargetStorageVid);
                        String currentTargetStorageName = currentTargetStorage.getName();

                        // An object is moved only when its target storage differs from the
                        // destination. Its target vid is cleared and its next-run action set;
                        // objects already on the destination are logged as ignored.
                        boolean hasChangeDestination = !destinationVid.equals(currentTargetStorageVid);

                        if (hasChangeDestination) {
                            hasJobChange = true;
                            jobObjectDto.setTargetStorageVid(destinationVid)
                                        .setTargetVid(null)
                                        .setNextRunAction(nextRunAction);

                            alerter.l7info("services.job.bulk.change.destination.job.object.change", sourceName, jobName, currentTargetStorageName, currentTargetStorageVid, destinationName, destinationVid);

                        } else {
                            alerter.l7warn("services.job.bulk.change.destination.job.object.ignore", sourceName, jobName, currentTargetStorageName, currentTargetStorageVid);
                        }
                    }

                    // Containers are retargeted as well. A container that changes also counts as a
                    // job change, even when no object moved.
                    for (JobContainerDto jobContainerDto : dto.getContainers()) {
                        if (!destinationVid.equals(jobContainerDto.getTargetStorageVid())) {
                            jobContainerDto.setTargetStorageVid(destinationVid);
                            hasJobChange = true;
                        }
                    }

                    // A job with nothing to change is logged as skipped and not saved, so it goes
                    // through no save at all.
                    if (!hasJobChange) {
                        alerter.l7info("services.job.bulk.change.destination.job.skip", jobName, destinationName, destinationVid);
                    } else {
                        // The storage type comes from the destination's class: a
                        // TargetTapeBackupStorage means TAPE, anything else means DISK. saveJob
                        // then forces ACTIVE full backups for TAPE or clears tape appending for
                        // DISK.
                        ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType = destination instanceof TargetTapeBackupStorage ?
                                ApiConstants.JOB_TARGET_STORAGE_TYPE.TAPE : ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK;

                        dto.setTargetStorageType(targetStorageType);

                        // Goes through the full saveJob path, including schedule position checks
                        // and the per-step closure for existing jobs.
                        saveJob(dto);

                        alerter.l7info("services.job.bulk.change.destination.job.success", jobName, destinationName, destinationVid);
                    }
                } catch (Throwable t) {
                    // The root cause message is logged and the job's vid is recorded. The loop
                    // then moves on to the next job id.
                    alerter.l7error("services.job.bulk.change.destination.job.failed", jobName, destinationName, destinationVid, Utils.getRootCause(t).getMessage());
                    failedJobs.add(InventoryTypeService.toVid(ResourceConstants.TYPE.JOB, jobId));
                }
            }

            // Success is reported only when no job failed; otherwise the response lists the vids
            // of the failed jobs.
            if (failedJobs.size() == 0) {
                return ChangeBulkJobsDestinationResponseDto.success();
            } else {
                return ChangeBulkJobsDestinationResponseDto.failed(failedJobs);
            }

        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canSaveJobSchedules(authentication, #dto)")
    public void saveJobSchedules(SaveJobSchedulesDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        // Schedules must be present, though possibly an empty array, before their positions are
        // checked.
        ValidationUtils.assertNotNull(dto.getSchedules(), "common.error.empty.value", "dto.schedules");
        assertNotDuplicatedSchedulePosition(dto.getSchedules());
        // Plain schedules must number 1 to 5. Retention schedules have no count limit here. For
        // example, six schedules are rejected when isScheduleRetention is false and accepted when
        // it is true, as long as their positions are distinct.
        if (!dto.isScheduleRetention()) {
            ValidationUtils.assertInRange(dto.getSchedules(), 1, 5, "common.error.array.length", "dto.schedules", 1, 5);
        }

        // The job is loaded only after validation, so a bad DTO fails without a database lookup.
        Job job = getJobInternal(dto.getJobId());

        try {
            jobService.saveJobSchedules(new SaveJobSchedulesRequest(job, dto.getSchedules(), dto.isScheduleRetention(), dto.isPrioritySchedule()));
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canSaveJobRetentionPolicy(authentication, #dto)")
    public void saveJobRetentionPolicy(SaveJobRetentionPolicyDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        // The job is not loaded until the retention policy is known to be present.
        ValidationUtils.assertNotNull(dto.getRetentionPolicy(), "common.error.empty.value", "dto.retentionPolicy");

        Job job = getJobInternal(dto.getJobId());

        try {
            jobService.saveJobRetentionPolicy(new SaveJobRetentionPolicyRequest(job, dto.getRetentionPolicy()));

        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_QUERY_JOB")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GetDependentJobsResponseDto getDependentJobs(@N Long jobId, String[] vidList) throws JobManagementException {
        // jobId is optional. When given, that job is left out of the dependency search, so a job
        // being edited is not reported as blocking itself.
        ValidationUtils.assertNullOrValidId(jobId, "common.error.valid.id", "jobId");
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");
        
        Job job = jobId != null ? getJobInternal(jobId) : null;
        
        try {
            GetDependentJobsRequest request = new GetDependentJobsRequest().setVidList(vidList)
                    .setExcludeJob(job)
                    .setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse dependentResponse = jobService.getDependentJobs(request);
            List<Job> blockingJobs = dependentResponse.getBlockingJobs();

            // When nothing blocks, an empty array is returned without calling the inventory node
            // service.
            InventoryNode[] blockingDtos =
                    blockingJobs == null || blockingJobs.isEmpty() ?
                            new InventoryNode[0]
                            : inventoryNodeService.get(false, blockingJobs);

            // True only when every requested vid is blocked. For example, three vids with three
            // blocking vids give true, and three vids with two give false.
            boolean allAreBlocking = vidList.length == dependentResponse.getBlockingVidList().size();
            GetDependentJobsResponseDto response = new GetDependentJobsResponseDto()
                    .setAllAreBlocking(allAreBlocking)
                    .setBlockingItems(blockingDtos);
            return response;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDelete(authentication, #jobId)")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public OperationCheckResponseDto canRemove(Long jobId) throws JobManagementException {
        ValidationUtils.assertValidId(jobId, "common.error.valid.id", "jobId");

        Job job = getJobInternal(jobId);

        try {
            // The job's blocking jobs are turned into an operation check response that also names
            // the job itself.
            CanRemoveJobResponse canRemoveResponse = jobService.canRemove(job);
            return dtoHelperService.create(canRemoveResponse.getBlockingJobs(), job);
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobTarget(authentication, #jobType)")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public OperationCheckResponseDto isUsedInJobsAsTarget(String itemVid, ApiConstants.JOB_TYPE jobType) throws JobManagementException {
        ValidationUtils.assertValidVid(itemVid, "common.error.valid.vid", "id");
        try {
            // The item must exist. Only jobs that use it as a target are searched (TARGETS
            // filter), not jobs that use it as a source.
            Identifiable item = InventoryUtils.getExisting(gr, itemVid);
            GetDependentJobsResponse response =
                    jobService.getDependentJobs(GetDependentJobsRequest.create(item, Job.FILTER_TYPE.TARGETS));
            // No subject job is given, so the response lists only the blocking jobs.
            return dtoHelperService.create(response.getBlockingJobs(), null);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDelete(authentication, #id)")
    public RemoveJobResponseDto remove(Long id, boolean keepPhysicalItems) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        Job job = getJobInternal(id);

        try {
            // keepPhysicalItems goes to the service unchanged. The service's result enum is
            // converted to the API enum of the same constants.
            JobService.REMOVE_JOB_RESULT result = jobService.remove(job, keepPhysicalItems);
            return new RemoveJobResponseDto(DtoHelperService.convertTo(RemoveJobResponseDto.REMOVE_JOB_RESULT.class,
                    result));
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRename(authentication, #id)")
    public void rename(Long id, String newName) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        // The name is checked after trimming and must be 1 to 55 characters long.
        ValidationUtils.assertTrimmedInRange(newName, 1, 55, "common.error.not.in.valid.range", "newName");

        Job job = getJobInternal(id);

        try {
            jobService.rename(job, newName);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }


    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_ENABLE, value = true)
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEnableOrDeleteListJobs(#idList)")
    @Override
    public void enable(Long[] idList, boolean doEnable) throws JobManagementException {
        // Every id in the array must be valid before any job is changed.
        ValidationUtils.assertValidId(idList, "common.error.valid.id", "idList");
        // Jobs are handled in array order. The first missing job or failed update stops the loop
        // and throws, and jobs before it keep their new state. The USER disable reason is recorded
        // for every job changed here.
        for (Long id : idList) {
            Job job = getJobInternal(id);

            try {
                jobService.setEnabledState(job, doEnable, Job.DISABLE_REASON.USER);
            } catch (JobServiceException e) {
                throw new JobManagementException(e);
            }
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canManage(authentication, #id)")
    public void moveToGroup(Long id, @N Long groupId) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            Job job = getJobInternal(id);
            // A null groupId passes a null group to moveToGroup and skips the group lookup; a
            // non-null id must name an existing group.
            Group group = groupId == null ? null : getGroup(groupId);
            jobService.moveToGroup(job, group, false);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void run(RunRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getRunType(), "common.error.empty.value", "request.runType");
        
        try {
            // Each API enum is converted to the runner enum of the same name. Optional fields such
            // as backupType may be null in the request.
            JobRunTask.RUN_TYPE runType = DtoHelperService.convertTo(JobRunTask.RUN_TYPE.class, 
                    request.getRunType());
            JobRunTask.BACKUP_TYPE backupType = DtoHelperService.convertTo(JobRunTask.BACKUP_TYPE.class, 
                    request.getBackupType());
            JobRunTask.FULL_BACKUP_MODE fullBackupMode = DtoHelperService.convertTo(JobRunTask.FULL_BACKUP_MODE.class,
                    request.getFullBackupMode());

            JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = DtoHelperService.convertTo(JobRunTask.SITE_RECOVERY_RUN_TYPE.class,
                    request.getSiteRecoveryRunType());

            JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class,
                    request.getRecoveryTimeObjectiveType());


            JobRunTask.FAILOVER_TYPE failoverType = DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class,
                    request.getFailoverType());

            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType = DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class,
                    request.getCustomKeepSavepointType());

            // With useSchedulePosition set, selectedScheduleId holds a schedule position, not an
            // id. The first job's schedule at that position is looked up, and its real id replaces
            // the position in the request. For example, position 2 with a stored schedule of id
            // 417 at position 2 sends 417. If no schedule has that position, an info message is
            // logged and the value is sent unchanged.
            if (request.getSelectedScheduleId() != null && request.isUseSchedulePosition()) {
                // we have to convert selected schedule retention position to id before run
                gr.read(() -> {
                    // Only the first job id is consulted, so this conversion assumes the run
                    // targets a single job or jobs with matching schedule positions.
                    Job job = gr.get(Job.class, request.getJobIds()[0]);
                    JobScheduleProperties schedule = job.getJobSchedules().stream().filter(s -> s.getPosition().longValue() == request.getSelectedScheduleId().longValue()).findFirst().orElse(null);
                    if (schedule != null) {
                        request.setSelectedScheduleId(schedule.getId());
                    } else {
                        alerter.l7info("services.job.pre.run.determine.schedule.retention.failed");
                    }
                });
                    
            }

            RunJobRequest runJobRequest = new RunJobRequest()
                    .setRunType(runType)
                    .setJobIds(request.getJobIds())
                    .setBackupType(backupType)
                    .setFullBackupMode(fullBackupMode)
                    .setSiteRecoveryRunType(siteRecoveryRunType)
                    .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                    .setRecoveryTimeObjective(request.getRecoveryTimeObjective())
                    .setFailoverType(failoverType)
                    .setSelectedScheduleId(request.getSelectedScheduleId())
                    .setUseLastRunSavepointRetentionSetting(request.isUseLastRunSavepointRetentionSetting())
                    .setCustomKeepSavepointCount(request.getCustomKeepSavepointCount())
                    .setCustomKeepSavepointType(customKeepSavepointType);
            // Source vids are set after the chained setters; they limit the run to those sources
            // of the job.
            runJobRequest.setSourceVids(request.getSourceVids());
            jobService.run(runJobRequest);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public CheckReplicationStateResponse checkReplicationState(RunRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getRunType(), "common.error.empty.value", "request.runType");
        // This check handles exactly one job, so the id array must have length 1.
        ValidationUtils.assertInRange(request.getJobIds(), 1, 1, "common.error.array.length", "vidList", 1, 1);

        Long jobId = request.getJobIds()[0];
        // Everything from here on sits outside any try block, so exceptions from the service reach
        // the caller unwrapped.
        List<ReplicaStateDto> result = jobService.checkReplicationState(jobId, request.getSourceVids(), request.getRunType());
        // An empty or null result becomes a null array rather than an empty one, so clients must
        // check for null.
        ReplicaStateDto[] replicateStateDtos = result != null && !result.isEmpty() ? result.toArray(new ReplicaStateDto[0]) : null;
        return new CheckReplicationStateResponse().setReplicaStateDtos(replicateStateDtos).setJobIds(request.getJobIds());
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public CheckReplicationStateResponse checkReplicationStateJob(JobDto jobDto, String[] sourceVids) throws JobManagementException {
        // Checks replication state for a job DTO that may not be saved yet. The response therefore
        // carries no job ids.
        List<ReplicaStateDto> result = jobService.checkReplicationState(jobDto, sourceVids);
        ReplicaStateDto[] replicateStateDtos = result != null && !result.isEmpty() ? result.toArray(new ReplicaStateDto[0]) : null;
        return new CheckReplicationStateResponse().setReplicaStateDtos(replicateStateDtos).setJobIds(null);
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void resetReplicationState(CheckReplicationStateResponse request, boolean isPowerOnSourceVm) throws JobManagementException {
        try {
            // The replica states the client got from one of the checkReplicationState calls are
            // sent back as a list. isPowerOnSourceVm is passed through unchanged.
            jobService.resetReplicationState(Arrays.asList(request.getReplicaStateDtos()), isPowerOnSourceVm);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_RUN_ADHOC, value = true)
    public void stop(StopRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.isNotEmpty(request.getJobIds(), "common.error.empty.value", "request.jobIds");
        ValidationUtils.assertNotNull(request.getStopType(), "common.error.empty.value", "request.stopType");
        
        try {
            // A user stop always carries the MANUAL reason and a localized description, and the
            // stop type is converted to the runner enum.
            StopJobRequest stopJobRequest = new StopJobRequest()
                    .setJobIds(request.getJobIds())
                    .setStopType(DtoHelperService.convertTo(JobRunTask.STOP_TYPE.class, request.getStopType()))
                    .setReason(JobRunTask.STOP_REASON.MANUAL)
                    .setReasonDescription(Lang.get("services.job.stop.reason"));
            // Source vids are set outside the chain; they limit the stop to those sources of the
            // job.
            stopJobRequest.setSourceVids(request.getSourceVids());
            jobService.stop(stopJobRequest);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRun(authentication, #request)")
    public void postMessage(PostMessageRequestDto request) throws JobManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertValidId(request.getJobId(), "common.error.valid.id", "request.jobId");
        ValidationUtils.assertNotNull(request.getMessage(), "common.error.empty.value", "request.message");

        // The job must exist before the message enum is converted and posted to it.
        Job job = getJobInternal(request.getJobId());

        try {
            jobService.postMessage(job, DtoHelperService.convertTo(CommonConstants.JOB_MESSAGE.class, request.getMessage()));
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<SavepointDto> getSavepoints(String vid, @N Integer limit) throws JobManagementException {
        ValidationUtils.assertValidVid(vid, "common.error.valid.vid", "vid");
        try {
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);
            List<Savepoint> savepoints;
            boolean isAccessible;
            boolean isSelfBackup = false;
            boolean shouldCheckDependentSp = false;
            boolean belongIncrementalWithFullRepo = false;
            boolean shouldCheckImmutableSavepoint = false;
            boolean hasRootDisk;
            DateTime repositoryTime = null;
            DateTime now = DatetimeUtils.getCurrentDatetime();

            // A backup object vid that no longer exists gives an empty list rather than an error,
            // so callers showing a deleted backup get nothing back.
            if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(vidInfo.getOne())) {
                boolean boExists = InventoryUtils.exists(gr, vid);
                if (!boExists) {
                    return new ArrayList<>();
                }
                BackupObject bo = InventoryUtils.getExisting(gr, vid);
                BackupRepository repository = bo.getRepository();
                if (repository != null) {
                    // Dependency flags are needed only for repositories that store incrementals
                    // with fulls. Immutability is checked only when the repository supports object
                    // lock, and only then is the repository's own clock read for expiry math.
                    shouldCheckDependentSp = repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
                    shouldCheckImmutableSavepoint = repository.isImmutableObjectLockSupported();
                    repositoryTime = shouldCheckImmutableSavepoint ? backupRepositoryService.getRepositoryTime(repository) : null;
                } else {
                    // without a repository assume the worst case and get details about dependent savepoints
                    shouldCheckDependentSp = true;
                }
                // Mirrors shouldCheckDependentSp. A backup object without a repository is
                // therefore reported as belonging to an incremental-with-full repository.
                belongIncrementalWithFullRepo = shouldCheckDependentSp;
                savepoints = bo.getSavepoints();
                isAccessible = bo.isAccessible();
                isSelfBackup = bo.getSourceType() == BackupObject.SOURCE_TYPE.SELF_BACKUP;
                hasRootDisk = bo.supportsRootDisk();
            } else if (InventoryTypeService.isVm(vid)) {
                VirtualMachine vm = InventoryUtils.getExisting(gr, vid);
                savepoints = vm.getSavepoints();
                isAccessible = vm.isAccessible();
                hasRootDisk = vm.supportsRootDisk();
            } else if (InventoryTypeService.isDatabase(vid)) {
                // Database vids take a separate, simpler path with none of the flags set below.
                return createOracleSavepointDtos(vid);
            } else {
                throw new FeatureNotSupportedException("unsupported savepoint parent type: " + vidInfo.getOne());
            }

            List<SavepointDto> dtos = new ArrayList<>(savepoints.size());
            int count = 0;
            int size = savepoints.size();

            // Without a limit, at most MAXIMUM_SAVEPOINT_LIST (1000) DTOs are returned.
            if (limit == null) {
                limit = MAXIMUM_SAVEPOINT_LIST;
            }

            // The corruption summary is computed once over the whole list, not per page. It gives
            // the healthy and corrupted counts and the last healthy and last corrupted savepoint
            // used by the flags below.
            CollectFullSavepointsCorruptionStateResponse stateInfo = savepointService.collectFullSavepointsCorruptionState(savepoints);
            Savepoint lastUncorruptedSp = stateInfo.getLastUncorruptedSp();
            Savepoint lastCorruptedSp = stateInfo.getLastCorruptedSp();
            int totalUncorruptedSpCount = stateInfo.getHealthy();
            int totalCorruptedSpCount = stateInfo.getCorrupted();
            // Holds the savepoint handled in the previous iteration, which is the next newer one
            // because the loop runs backwards.
            Savepoint previousSavepoint = null;

            // Save points get ordered oldest first, so need to iterating in reverse order (newest to oldest).
            for (int i = size - 1; i >= 0; i--) {
                Savepoint sp = savepoints.get(i);
                SavepointDto spDto = jobDtoConversionService.create(sp, isAccessible, now);
                LockedStatus lockedStatus = lockService.getLockedStatus(sp);
                // A savepoint has a dependent when the next newer one is INCREMENTAL. For example,
                // oldest-first [FULL, INC, INC] gives: newest INC has none, middle INC has one,
                // FULL has one. This applies only when dependents are checked.
                boolean hasDependentSp = shouldCheckDependentSp && previousSavepoint != null && previousSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL);
                boolean isLastCorruptedRemaining = false;
                boolean isLastUncorruptedRemaining = false;
                boolean isImmutableSavepoint = false;
                boolean isExpired = sp.getExpirationDate() != null && sp.getExpirationDate().isBeforeNow();
                DateTime immutableExpired = null;
                // Only FULL savepoints can be marked as the last one left. With exactly one
                // healthy savepoint, that one is marked last uncorrupted. With no healthy ones and
                // exactly one corrupted, that one is marked last corrupted. For example, healthy=1
                // with last healthy id 7 marks only savepoint 7.
                if (sp.getType() == Savepoint.TYPE.FULL) {
                    if (totalUncorruptedSpCount == 1) {
                        if (lastUncorruptedSp == null ) {
                            // should not happen, we should have either last corrupt or last uncorrupt savepoint
                        } else {
                            // this is the last uncorrupted savepoint
                            if (sp.getId().equals(lastUncorruptedSp.getId())) {
                                isLastUncorruptedRemaining = true;
                            }
                        }
                    } else if (totalUncorruptedSpCount == 0) {
                        if (totalCorruptedSpCount == 1) {
                            if (lastCorruptedSp == null ) {
                                // should not happen, we should have either last corrupt or last uncorrupt savepoint
                            } else {
                                // this is the last corrupted savepoint
                                if (sp.getId().equals(lastCorruptedSp.getId())) {
                                    isLastCorruptedRemaining = true;
                                }
                            }
                        }
                    }
                }


                if (isSelfBackup) {
                    // Only self-backup savepoints report an encryption state. For other savepoints
                    // the encrypted field is left as the converter set it.
                    boolean encrypted = selfBackupService.isEncrypted(sp);
                    spDto.setEncrypted(encrypted);
                }

                if (hasRootDisk) {
                    spDto.setHasRootDisk(sp.hasRootDisk());
                }
                // The immutability end date is worked out against the repository's clock, not the
                // server's. A non-null date means the savepoint is still immutable.
                if (shouldCheckImmutableSavepoint) {
                    immutableExpired = savepointService.getImmutableExpiredDate(sp, repositoryTime);
                    isImmutableSavepoint = immutableExpired != null;
                }

                // The newest savepoint is the first one built, at index size - 1, so only it is
                // marked latest.
                spDto.setLatest(i == size - 1)
                        .setLastCorruptedRemaining(isLastCorruptedRemaining)
                        .setLastUncorruptedRemaining(isLastUncorruptedRemaining)
                        .setHasDependentSp(hasDependentSp)
                        .setLockedShared(lockedStatus.isShared())
                        .setLockedExclusive(lockedStatus.isExclusive())
                        .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
                        .setBelongIncrementalWithFullRepo(belongIncrementalWithFullRepo)
                        .setImmutableExpired(immutableExpired)
                        .setImmutableSavepoint(isImmutableSavepoint);
                dtos.add(spDto);
                previousSavepoint = sp;
                // The loop stops once limit DTOs are built. A limit of 0 or less never equals the
                // count, so every savepoint is returned.
                if (limit != null) {
                    count++;
                    if (count == limit.intValue()) {
                        break;
                    }
                }
            }
            return dtos;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String journalServiceHost, String replicaVid, Long startTime, Long endTime, int startCount, int itemCount)
            throws JobManagementException {
        try {
            // The caller's time window and paging values go through unchanged, with a fixed 0 as
            // the last argument.
            return jobService.getRealtimeRecoveryPoints(journalServiceHost, replicaVid, startTime, endTime, startCount, itemCount, 0);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String detectJournalServiceHost(String replicaVid) throws JobManagementException {
        try {
            TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicaVid);
            // Gives null, not an error, when no transporter hosts the journal service for this
            // replica.
            return journalServiceTransporter == null ? null : journalServiceTransporter.getHost();
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }


    /**
     * Oracle database savepoints are converted in stored order (oldest first, unlike
     * getSavepoints). No limit, lock, corruption or dependency flags are applied.
     */
    private List<SavepointDto> createOracleSavepointDtos(String vid) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        OracleRmanDatabase database = InventoryUtils.getExisting(gr, vid);
        List<OracleRmanDatabaseSavepoint> savepoints = database.getSavepoints();
        boolean isAccessible = database.isAccessible();

        List<SavepointDto> dtos = new ArrayList<>(savepoints.size());

        for (OracleRmanDatabaseSavepoint sp : savepoints) {
            SavepointDto savepointDto = jobDtoConversionService.create(sp, isAccessible, now);
            dtos.add(savepointDto);
        }

        return dtos;
    }


    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public long getJobIdByJobUuid(String uuid) throws JobManagementException {
        ValidationUtils.assertNotEmpty(uuid, "common.error.empty.value", "uuid");

        try {
            // The uuid is matched without regard to case. A missing job raises
            // ItemNoLongerExistsException, which the catch wraps like any other error.
            Job job = gr.getSingleByAttribute(Job.class, Restriction.ignoreCaseEq(), "uuid", uuid);

            if (job == null) {
                throw new ItemNoLongerExistsException(Lang.get("common.error.item.not.found"));
            }

            return job.getId();
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public int getSavepointCount(String vid) throws JobManagementException {
        ValidationUtils.assertValidVid(vid, "common.error.valid.vid", "vid");
        try {
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(vid);

            // Any item with savepoints is accepted here, so this count also covers types that
            // getSavepoints handles differently. No limit applies.
            Object item = InventoryUtils.getExisting(gr, vid);
            if (item instanceof HasSavepoints) {
                int size = ((HasSavepoints)item).getSavepoints().size();
                return size;
            } else {
                throw new FeatureNotSupportedException("unsupported savepoint parent type: " + vidInfo.getOne());
            }
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Map<String, SavepointMetadataDto> getSavepointMetadata(List<String> vidList) throws JobManagementException {
        ValidationUtils.assertValidVidList(vidList, "common.error.valid.id", "vidList");

        try {
            // Each vid is reduced to its numeric id. The type part is not checked, so ids are
            // taken to be savepoint ids.
            List<Long> idList = vidList.stream()
                    .map(it -> InventoryTypeService.fromVid(it).getTwo())
                    .collect(Collectors.toList());

            List<Savepoint> savepoints = savepointService.getByIdList(idList);

            Map<String, SavepointMetadataDto> dtoMap = new HashMap<>(savepoints.size());
            // Ids that match no savepoint and savepoints without metadata are left out, so the map
            // can have fewer entries than vidList. Keys are vids rebuilt from the savepoints
            // themselves.
            for (Savepoint savepoint : savepoints) {
                SavepointMetadata metadata = savepointService.getSavepointMetadata(savepoint);
                if (metadata != null) {
                    SavepointMetadataDto dto = jobDtoConversionService.create(metadata);
                    dtoMap.put(InventoryTypeService.toVid(savepoint), dto);
                }
            }
            return dtoMap;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({
            "PERMISSION_EDIT_BACKUP_JOB_OPTIONS",
            "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS",
            "PERMISSION_EDIT_REPLICATION_JOB_OPTIONS",
            "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS",
            "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS",
            "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS",
            "PERMISSION_EDIT_SITE_RECOVERY_JOB_OPTIONS",
            "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_OPTIONS",
            "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS",
            "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_OPTIONS",
            "PERMISSION_EDIT_REPLICATION_JOB_RE_IP",
            "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP",
            "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP",
            "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP" })
    public String getDefaultCredentialForJobObject(String sourceVid) throws JobManagementException {
        // Only a null check is made; the vid goes to the service unchanged.
        ValidationUtils.assertNotNull(sourceVid, "common.error.empty.value", "jobObjectVid");
        try {
            return jobService.getDefaultCredentialForJobObject(sourceVid);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPLICATION_JOB")
    public boolean canDeleteReplicas(String[] vidList) throws JobManagementException {
       // Standard and realtime replicas share one check and differ only in the permission
       // required.
       return canDeleteReplica(vidList);
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB")
    public boolean canDeleteRealtimeReplicas(String[] vidList) throws JobManagementException {
        return canDeleteReplica(vidList);
    }

    private boolean canDeleteReplica(String[] vidList) throws JobManagementException {
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");

        try{
            // Any job that depends on any of the vids, under the ALL filter, blocks deletion of
            // the whole set.
            boolean canDelete = true;
            GetDependentJobsResponse dependentJobsResponse =
                    jobService.getDependentJobs(GetDependentJobsRequest.create(vidList, Job.FILTER_TYPE.ALL));
            if (!dependentJobsResponse.getBlockingJobs().isEmpty()) {
                canDelete = false;
            }

            if (canDelete) {
                // VMs are checked only when no job blocks. The first VM that its hypervisor's
                // discovery integration reports as running makes the answer false.
                for (String vid : vidList) {
                    VirtualMachine vm = InventoryUtils.get(gr, vid);
                    // The integration is chosen by the VM's hypervisor type, taken from the map of
                    // all registered discovery integrations.
                    HypervisorDiscoveryIntegration integration =
                            integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(vm.getHvType());

                    if(integration.isRunning(vm)){
                        return false;
                    }
                }

            }
            return canDelete;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPLICATION_JOB")
    public void deleteReplicas(String[] vidList) throws JobManagementException {
        deleteReplica(vidList);
    }
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB")
    public void deleteRealtimeReplicas(String[] vidList) throws JobManagementException {
        deleteReplica(vidList);
    }

    private void deleteReplica(String[] vidList) throws JobManagementException {
        ValidationUtils.assertNotEmpty(vidList, "common.error.empty.value", "vidList");

        try {
            // The delete check runs again just before deleting, through the standard-replica entry
            // point. A refusal is thrown inside the try, so the caller gets it wrapped in a second
            // JobManagementException.
            if (!canDeleteReplicas(vidList)) {
                throw new JobManagementException(Lang.get("services.job.replicas.are.in.used.or.running"));
            }

            for (String vid : vidList) {
                VirtualMachine vm = InventoryUtils.get(gr, vid);
                HypervisorDiscoveryIntegration integration =
                        integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).get(vm.getHvType());

                // Each destroy request is flagged async, so the loop sends all requests through
                // the VM's own hypervisor integration without further checks between them.
                DestroyVirtualMachineRequest request = new DestroyVirtualMachineRequest(vm);
                request.setAsync(true);
                integration.destroyVirtualMachine(request);
            }
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({
            "PERMISSION_EDIT_REPLICATION_JOB_NETWORK",
            "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK",
            "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_NETWORK",
            "PERMISSION_EDIT_SITE_RECOVERY_JOB_NETWORK",
            "PERMISSION_EDIT_REPLICATION_JOB_RE_IP",
            "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP",
            "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP",
            "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP" })
    public List<Long> collectJobsByTargetVidList(String[] targetVidList, @N ApiConstants.JOB_TYPE filterJobType) throws JobManagementException {
        ValidationUtils.assertNotEmpty(targetVidList, "common.error.empty.value", "targetVidList");

        try {
            // filterJobType may be null. The matching jobs come back as their ids only.
            return jobService.collectJobsByTargetVidList(targetVidList, DtoHelperService.convertTo(Job.TYPE.class, filterJobType))
                    .stream()
                    .map(Job::getId)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canManage(authentication, #filterJobType)")
    public List<JobObjectDto> collectJobObjectsByTargetVidList(String[] targetVidList, @N ApiConstants.JOB_TYPE filterJobType)
            throws JobManagementException {
        ValidationUtils.assertNotEmpty(targetVidList, "common.error.empty.value", "targetVidList");

        try {
            List<JobObject> jobObjects = jobService.collectJobObjectsByTargetVidList(targetVidList, DtoHelperService.convertTo(Job.TYPE.class, filterJobType));
            List<JobObjectDto> result = new ArrayList<>(jobObjects.size());

            // Only the target vid and the re-IP settings are copied into each DTO; every other
            // field stays at its default.
            for (JobObject jobObject : jobObjects) {
                JobObjectDto jobObjectDto = new JobObjectDto();
                jobObjectDto.setTargetVid(jobObject.getTargetVid())
                            .setReipEnabled(jobObject.getReipEnabled())
                            .setReipCredentialVid(jobObject.getReipCredentialVid());
                result.add(jobObjectDto);
            }

            return result;
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS")
    public void removeSiteRecoveryAction(Long id, boolean keepPhysicalItems) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            // A missing action fails in getAction. keepPhysicalItems goes to the service
            // unchanged.
            SiteRecoveryAction action = getAction(id);
            jobService.removeSiteRecoveryAction(action, keepPhysicalItems);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS")
    public void changeSiteRecoveryActionPosition(Long id, Integer newPosition) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            SiteRecoveryAction action = getAction(id);
            // newPosition is not validated here; range and null handling are up to the service.
            jobService.changeSiteRecoveryActionPosition(action, newPosition);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobSource(authentication, #jobType)")
    public String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto,
                                                   ApiConstants.HvType hvType,
                                                   ApiConstants.JOB_TYPE jobType,
                                                   SiteRecoveryActionDto.TYPE actionType)
            throws JobManagementException {
        ValidationUtils.assertNotNull(policyRuleGroupDto, "common.error.empty.value", "policyRuleGroupDto");

        try {
            // Rule group, hypervisor type, job type and action type are converted to service
            // types. runOnIct is always false from this entry point.
            PolicyRuleGroup policyRuleGroup = DtoHelperService.createPolicyRuleGroup(policyRuleGroupDto);
            CollectObjectByPolicyRequest request = new CollectObjectByPolicyRequest()
                    .setPolicyRuleGroup(policyRuleGroup)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType))
                    .setJobType(DtoHelperService.convertTo(Job.TYPE.class, jobType))
                    .setActionType(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionType))
                    .setRunOnIct(false);
            return policyService.collectObjectByPolicy(request);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canClone(authentication, #id)")
    public long cloneJob(Long id, String jobName) throws JobManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotEmpty(jobName, "common.error.empty.value", "jobName");

        List<BufferedInputStream> inputStreamList = new ArrayList<>();
        try {
            // The clone starts from the source job's DTO with its id cleared and the new name set,
            // so saving creates a new job. Target vids are cleared so the clone does not reuse the
            // source's targets.
            JobDto source = jobDtoConversionService.create(getJobInternal(id)).setId(null).setName(jobName);
            for (JobObjectDto jobObjectDto : source.getObjects()) {
                jobObjectDto.setTargetVid(null);
            }
            // Site recovery email attachments are reopened from stored files, since a clone has no
            // uploads in the current call.
            processCloneFilesForSiteRecovery(source.getActions(), inputStreamList);

            // The clone is saved disabled and marked as cloned; the new job's id is returned.
            SaveJobRequest request = new SaveJobRequest().setDto(source).
                    setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, source.getHvType())).
                    setEnabled(false).setWasCloned(true);
            SaveJobResponseDto saveJobResponseDto = jobService.saveJob(request);
            return saveJobResponseDto.getJobId();
        } catch (JobServiceException | StorageFolderServiceException | IOException e) {
            throw new JobManagementException(e);
        } finally {
            // Every attachment stream opened for the clone is closed here, on success and on
            // failure alike; close errors are ignored.
            if (!inputStreamList.isEmpty()) {
                for (BufferedInputStream inputStream : inputStreamList) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@JobSecurityCheckService.canRunDataConsistencyCheck(authentication)")
    public boolean isDataConsistencyCheckRequired() throws JobManagementException {
        try {
            // Once the finished flag is set, the method answers false without asking the service.
            if (isDataConsistencyCheckFinished()) {
                return false;
            }

            List<Job> dataConsistencyCheckRequiredJobs = jobService.getDataConsistencyCheckRequiredJobs();
            boolean required = !dataConsistencyCheckRequiredJobs.isEmpty();
            // When no job needs the check, the flag is set, so later calls return early without
            // querying jobs.
            if (!required) {
                finishDataConsistencyCheck();
            }
            return required;
        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public CanMergeJobResponse canMergeJob(CanMergeJobRequest request) throws JobManagementException {
        // Both jobs must exist; a missing one makes the call fail rather than answer false.
        ValidationUtils.assertNotNull(request, "common.no.item");
        try {
            Job sourceJob = getJobInternal(request.getSourceJobId());
            Job targetJob = getJobInternal(request.getTargetJobId());

            CanMergeJobServiceResponse response = jobService.canMergeJob(new CanMergeJobServiceRequest(sourceJob, targetJob));
            return new CanMergeJobResponse(response.isCanMerge(), response.getMessage());
        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public MergeJobResponseDto mergeJob(MergeJobRequest request) throws JobManagementException {
        try {
            // The merge calls canMergeJob directly first. A refusal comes back as a FAILED
            // response carrying the service's message, not as an exception.
            CanMergeJobResponse canMergeJobResponse = canMergeJob(new CanMergeJobRequest()
                    .setSourceJobId(request.getSourceJobId())
                    .setTargetJobId(request.getTargetJobId()));
            if (!canMergeJobResponse.isCanMerge()) {
                return new MergeJobResponseDto()
                        .setResponse(MergeJobResponseDto.MERGE_JOB_RESPONSE.FAILED)
                        .setMessage(canMergeJobResponse.getMessage());
            }
            return jobService.mergeJob(new MergeJobServiceRequest(request.getSourceJobId(), request.getTargetJobId()));
        } catch (Throwable e) {
            throw new JobManagementException(e);
        }
    }

    private boolean isDataConsistencyCheckFinished() {
        // The flag defaults to false when the setting is absent.
        return settingsService.getBooleanValue("system.data.consistency.check.finished", false);
    }

    private void finishDataConsistencyCheck() throws SettingServiceException {
        settingsService.setValue("system.data.consistency.check.finished", Boolean.TRUE.toString());
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canRunDataConsistencyCheck(authentication)")
    public void runDataConsistencyCheck(boolean automatic) throws JobManagementException {
        try {
            // A check already finished, or already started, returns at once.
            if (isDataConsistencyCheckFinished()) {
                return;
            }

            // The flag is set before the check starts, so a second call made while the check runs
            // returns early.
            finishDataConsistencyCheck();
            jobService.runDataConsistencyCheck(automatic);
        } catch (Throwable e) {
            try {
                // On failure the flag is reset so the check can run again. If that reset itself
                // fails, its error is only printed, and the original error is still thrown.
                settingsService.setValue("system.data.consistency.check.finished", Boolean.FALSE.toString());
            } catch (SettingServiceException ex) {
                ex.printStackTrace();
            }
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEnableDataConsistencyCheck(authentication, #id)")
    public EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Long id) throws JobManagementException {
        // A null id is not checked first; it fails in getJobInternal's not-null check.
        Job job = getJobInternal(id);

        try {
            return jobService.enableDataConsistencyCheck(job);
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }


    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void startExpiredJobHistoryCleanup() throws JobManagementException {
        try {
            jobService.startExpiredJobHistoryCleanup();
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_JOB")
    public JobStatisticResponse getJobGroupSummaryStatistic(JobStatisticRequest request) throws JobManagementException {
        try {
            List<Integer> jobSources = new ArrayList<>();
            // Event sources are stored as enum ordinals, so the filter compares against the
            // ordinals of JOB and JOB_EXECUTION.
            jobSources.add(ApiConstants.EVENT_SOURCE.JOB.ordinal());
            jobSources.add(ApiConstants.EVENT_SOURCE.JOB_EXECUTION.ordinal());

            List<FilterCriterion> cris = new ArrayList<>();
            // Counts undismissed events from jobs and job executions whose job id is among the
            // request's job ids.
            cris.add(FilterCriterion.create(EventFilter.SOURCE.getField(), FilterCriterion.TYPE.IN, jobSources));
            cris.add(FilterCriterion.create(EventFilter.DISMISSED.getField(), FilterCriterion.TYPE.EQ, false));
            cris.add(FilterCriterion.create(EventFilter.JOBID.getField(), FilterCriterion.TYPE.IN, request.getJobIds()));

            int issueAlarmCount = gr.getInstanceCount(Event.class, Filter.create(cris));
            // Run counts come from the latest execution status of the request's group; the event
            // count above is added to the response afterwards.
            JobStatisticResponse response = toJobStatisticResponse(jobService.getLatestExecutionStatus(request.getGroupId()));
            return response.setIssueAlarmCount(issueAlarmCount);
        } catch (Throwable t) {
            throw new JobManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @PreAuthorize("@JobSecurityCheckService.canEditJobOptions(authentication)")
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_PRIORITY, value = true)
    public void saveJobPriority(SaveJobPriorityDto dto) throws JobManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");

        // The job must exist; the priority value goes to the service as given.
        Job job = getJobInternal(dto.getJobId());

        try {
            jobService.saveJobPriority(job, dto.getJobPriority());
        } catch (JobServiceException e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * A null id and a missing job both fail the same not-null check. Every error here is wrapped,
     * so callers see only JobManagementException.
     */
    private Job getJobInternal(Long id) throws JobManagementException {
        try {
            Job job = id != null ? gr.get(Job.class, id) : null;
            ValidationUtils.assertNotNull(job, "common.no.item");
            return job;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Loads a group the same way getJobInternal loads a job: a null id or a missing group both
     * fail the not-null check.
     */
    private Group getGroup(Long id) throws JobManagementException {
        try {
            Group group = id != null ? gr.get(Group.class, id) : null;
            ValidationUtils.assertNotNull(group, "common.no.item");
            return group;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    /**
     * Loads a site recovery action the same way getJobInternal loads a job, with the same handling
     * of a null id or a missing entity.
     */
    private SiteRecoveryAction getAction(Long id) throws JobManagementException {
        try {
            SiteRecoveryAction action = id != null ? gr.get(SiteRecoveryAction.class, id) : null;
            ValidationUtils.assertNotNull(action, "common.no.item");
            return action;
        } catch (Exception e) {
            throw new JobManagementException(e);
        }
    }

    private void processUploadedFilesForSiteRecovery(SiteRecoveryActionDto[] actions, List<BufferedInputStream> inputStreamList) throws IOException {
        // Uploaded files belong to the current remote call, not to the DTO, and are read from the
        // call metadata.
        List<UploadFileInfo> files = CallContext.getCallMetadata().getOriginalFiles();

        // Without actions or without uploads nothing is attached, and inputStreamList stays empty.
        if (actions != null && files != null && files.size() > 0) {
            Map<String, List<SiteRecoverySendEmailActionDetailsDto.FileUploadInfo>> actionUuidAttachmentsMap = new HashMap<>();

            // collect streams and names
            for (UploadFileInfo file : files) {
                // The upload field name of each file carries the uuid of the action it belongs to.
                // For example, two files under field "a1" and one under "b2" give action a1 two
                // files and action b2 one.
                String actionUuid = file.getFileUploadFieldName();
                BufferedInputStream inputStream = new BufferedInputStream(file.getStream());

                if (!actionUuidAttachmentsMap.containsKey(actionUuid)) {
                    actionUuidAttachmentsMap.put(actionUuid, new ArrayList<>());
                }
                actionUuidAttachmentsMap.get(actionUuid).add(new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo()
                        .setStream(inputStream).setOriginalName(file.getOriginalFilename()));
                // Every stream is registered for closing the moment it is wrapped, even if no
                // action claims it.
                inputStreamList.add(inputStream);
            }

            if (actionUuidAttachmentsMap.size() > 0) {
                for (SiteRecoveryActionDto actionDto : actions) {
                    // An action whose uuid matches an upload field gets the file list on its
                    // send-email details. Uploads whose field name matches no action are left
                    // unused.
                    if (actionUuidAttachmentsMap.containsKey(actionDto.getUuid())) {
                        actionDto.getSiteRecoverySendEmailActionDetails().setFiles(actionUuidAttachmentsMap.get(actionDto.getUuid()));
                    }
                }
            }
        }
    }

    private void processCloneFilesForSiteRecovery(SiteRecoveryActionDto[] actions, List<BufferedInputStream> inputStreamList) throws StorageFolderServiceException, IOException {
        // actual attachments are in site-recovery folder
        if (actions != null && actions.length > 0) {
            for (SiteRecoveryActionDto actionDto : actions) {
                if (actionDto.getType() == SiteRecoveryActionDto.TYPE.SEND_EMAIL) {
                    List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachments = actionDto.getSiteRecoverySendEmailActionDetails().getAttachments();
                    File targetDir = storageFolderService.getFolder("site-recovery");
                    List<SiteRecoverySendEmailActionDetailsDto.FileUploadInfo> fileUploadInfoList = new ArrayList<>();
                    for (SiteRecoverySendEmailActionDetailsAttachmentDto attachmentDto : attachments) {
                        // Each stored attachment is opened by its file name inside the
                        // "site-recovery" folder. A missing file throws, and the streams opened so
                        // far are still closed by the caller's finally block.
                        File target = new File(targetDir, attachmentDto.getFileName());
                        BufferedInputStream input = new BufferedInputStream(new FileInputStream(target));
                        fileUploadInfoList.add(new SiteRecoverySendEmailActionDetailsDto.FileUploadInfo().setStream(input).setOriginalName(attachmentDto.getOriginalName()));
                        inputStreamList.add(input);
                    }
                    // The existing attachment list is kept and the reopened streams are added as
                    // files, so the clone's save gets the same attachment data as the source job.
                    actionDto.getSiteRecoverySendEmailActionDetails().setAttachments(attachments).setFiles(fileUploadInfoList);
                }
            }
        }
    }

    private <T extends JobDto> T toDto(Job job, String lockUuid, boolean isEditRunningJob) throws LicensingJobStatusServiceException, JobServiceException {
        // Starts from the base conversion, then adds the lock uuid, the license violation flag,
        // the running-edit flag, the current execution id when one exists, and the merge slot. The
        // cast to T is unchecked.
        JobDto dto = jobDtoConversionService.create(job);
        dto.setLockUuid(lockUuid).
                setViolatesLicense(licensingService.isOffending(job)).
                setEditRunningJob(isEditRunningJob);

        // set current job execution
        JobExecution jobExecution = jobService.getCurrentJobExecution(job);
        // A job with no execution in progress keeps a null current execution id.
        if (jobExecution != null) {
            dto.setCurrentJobExecutionId(jobExecution.getId());
        }

        dto.setMergeJobSlot(job.getMergeJobSlot());

        return (T) dto;
    }

    private MergeJobDto toMergeJobDto(Job job) throws JobServiceException {
        LockedStatus lockedStatus = lockService.getLockedStatus(job);
        // A job counts as being edited only when its exclusive lock lists EDIT among its reasons;
        // getJobForEditing uses the RUN reason of the same lock to spot a running job.
        boolean isEditingJob = lockedStatus.isExclusive() &&
                lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.EDIT);

        return new MergeJobDto()
                .setId(job.getId())
                .setName(job.getName())
                .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
                .setMergeJobSlot(job.getMergeJobSlot())
                .setTargetStorageType(DtoHelperService.convertTo(ApiConstants.JOB_TARGET_STORAGE_TYPE.class, job.getTargetStorageType()))
                .setFromBackup(jobService.isReplicationFromBackup(job))
                .setEditingJob(isEditingJob);
    }

    private JobStatisticResponse toJobStatisticResponse(JobExecutionInfo info){
        // Copies the five counters one to one; the issue alarm count is set later by the caller.
        return new JobStatisticResponse()
                .setTotalJob(info.getTotalAvailableJob())
                .setRunningCount(info.getRunningCount())
                .setFailCount(info.getFailCount())
                .setStopCount(info.getStopCount())
                .setSuccessCount(info.getSuccessCount());
    }


    private Collection<ApiConstants.LOCK_REASON> getLockReasons(LockedStatus lockedStatus) {
        // An unlocked status always maps to an empty set. Otherwise each lock reason is converted
        // to the API enum, and duplicates collapse in the set.
        boolean locked = (lockedStatus.isExclusive() || lockedStatus.isShared());
        Collection<LockingConstants.LOCK_REASON> lockReasons = locked ? lockedStatus.getLockReasons() : Collections.EMPTY_SET;
        return lockReasons.stream()
                .map(item -> DtoHelperService.convertTo(ApiConstants.LOCK_REASON.class, item))
                .collect(Collectors.toSet());
    }

    private void assertNotDuplicatedSchedulePosition(ScheduleDto[] schedules) throws JobManagementException {
        // A null or empty schedule array passes without checks.
        if (schedules != null && schedules.length > 0) {
            Set<Integer> positions = new HashSet<>();
            // positions.add returns false for a position already seen, so only repeats pass the
            // filter. For example, positions [1, 2, 2, 3, 3, 3] give {2, 3}, and the error message
            // lists 2 and 3.
            Set<Integer> duplicatedPositions = Arrays.stream(schedules)
                    .filter(s -> !positions.add(s.getPosition()))
                    .map(ScheduleDto::getPosition)
                    .collect(Collectors.toSet());

            if (duplicatedPositions.size() > 0) {
                throw new JobManagementException(Lang.get("services.job.duplicated.schedule.positions", CollectionUtils.toString(duplicatedPositions)));
            }
        }
    }

    private void validateJobOptionScriptTimeout(long timeoutInSeconds, ApiConstants.SCRIPT_TIMEOUT_TYPE timeoutType, boolean isPreMode){
        // The parameter name in the error depends on whether the pre-script or the post-script
        // timeout is checked.
        String parameter = isPreMode ? "options.preScriptTimeoutInSecs" : "options.postScriptTimeoutInSecs";
        // The timeout is always given in seconds. MINUTE allows 60 to 3600 and HOUR allows 3600 to
        // 86400; any other timeout type is not range-checked. For example, 5400 seconds fails
        // under MINUTE and passes under HOUR.
        if(ApiConstants.SCRIPT_TIMEOUT_TYPE.MINUTE == timeoutType){
            ValidationUtils.assertInRange(timeoutInSeconds, 60L, 3600L, "common.error.not.in.valid.range", parameter);
        }else if (ApiConstants.SCRIPT_TIMEOUT_TYPE.HOUR == timeoutType){
            ValidationUtils.assertInRange(timeoutInSeconds, 3600L, 86400L, "common.error.not.in.valid.range", parameter);
        }
    }

}
