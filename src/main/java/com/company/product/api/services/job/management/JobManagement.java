/*
 * Declares the job operations a client calls, each taking and returning DTOs of this package;
 * every method but checkReplicaPowerOn declares the checked JobManagementException. Several calls
 * pair up through their types: checkReplicationState yields the response that
 * resetReplicationState takes back, canMergeJob and mergeJob take requests with the same source
 * and target ids, and getJobForEditing, refreshExclusiveLock and dropExclusiveLock each take a
 * String lock uuid, the value JobDto also holds in lockUuid.
 */
package com.company.product.api.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.IdListResponse;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticRequest;
import com.company.product.api.services.job.jobStatistic.dto.JobStatisticResponse;
import com.company.product.api.services.job.management.call.CanMergeJobRequest;
import com.company.product.api.services.job.management.call.CanMergeJobResponse;
import com.company.product.api.services.job.management.call.MergeJobRequest;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationRequestDto;
import com.company.product.api.services.job.management.dto.ChangeBulkJobsDestinationResponseDto;
import com.company.product.api.services.job.management.dto.CheckReplicationStateResponse;
import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.GetDependentJobsResponseDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.MergeJobDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.PostMessageRequestDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.RemoveJobResponseDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobPriorityDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.SaveJobRetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobSchedulesDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.StopRequestDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import java.util.List;
import java.util.Map;

/**
 * Remote API of JobFacade: saving, running, stopping and removing jobs, their savepoints and replicas.
 */
public interface JobManagement {

    /**
     * Returns an IdListResponse rather than a bare id, unlike getJobIdByJobUuid, which returns a
     * primitive long.
     */
    IdListResponse getJobId(String name) throws JobManagementException;

    <T extends JobDto> T getJob(Long id) throws JobManagementException;

    ListResponse<JobDto> getJobs(Long[] idList) throws JobManagementException;

    /**
     * The C-style declarator Long jobIdList[] is the same type as Long[].
     */
    boolean hasAnyImmutableBackup(Long jobIdList[]) throws JobManagementException;

    /**
     * The only method that declares no JobManagementException, so a failure can reach callers only
     * as an unchecked exception.
     */
    boolean checkReplicaPowerOn(String replicaVid);

    /**
     * Returns MergeJobDto rows, the light form with id, name, type and merge slot, rather than
     * full JobDto objects.
     */
    ListResponse<MergeJobDto> getListJobs(ListRequest request) throws JobManagementException;

    ListResponse<ScheduleDto> getEffectiveSchedules(Long excludeJobId, Long[] idList) throws JobManagementException;

    <T extends JobDto> T getJobForEditing(Long id, String lockUuid) throws JobManagementException;

    String refreshExclusiveLock(String uuid, Long id, boolean isEditRunningJob) throws JobManagementException;

    /**
     * Identifies the lock by uuid and job type alone, with no job id, unlike refreshExclusiveLock.
     */
    void dropExclusiveLock(String uuid, ApiConstants.JOB_TYPE jobType) throws JobManagementException;

    /**
     * Takes only a job type and a schedule array, with no job id, so it can be asked about
     * schedules not yet attached to a job.
     */
    boolean checkSchedulesConflictsWithSelfBackup(ApiConstants.JOB_TYPE jobType, ScheduleDto[] dtos) throws JobManagementException;

    /**
     * Saves the whole JobDto graph in one call, while saveJobSchedules, saveJobRetentionPolicy and
     * saveJobPriority each take a DTO for one part.
     */
    SaveJobResponseDto saveJob(JobDto dto) throws JobManagementException;

    /**
     * The request carries one destination vid for many job ids; the response's factories report
     * either full success or the list of vids that failed.
     */
    ChangeBulkJobsDestinationResponseDto changeBulkJobsDestination(ChangeBulkJobsDestinationRequestDto request) throws JobManagementException;

    void saveJobSchedules(SaveJobSchedulesDto dto) throws JobManagementException;

    void saveJobRetentionPolicy(SaveJobRetentionPolicyDto dto) throws JobManagementException;

    /**
     * Pairs a job id with a vid array and returns GetDependentJobsResponseDto, whose blockingItems
     * are inventory nodes.
     */
    GetDependentJobsResponseDto getDependentJobs(Long jobId, String[] vidList) throws JobManagementException;

    OperationCheckResponseDto canRemove(Long jobId) throws JobManagementException;

    OperationCheckResponseDto isUsedInJobsAsTarget(String itemVid, ApiConstants.JOB_TYPE jobType) throws JobManagementException;

    /**
     * Besides the exception, the result can report CANNOT_LOCK, which RemoveJobResponseDto
     * documents as a job that could not be locked.
     */
    RemoveJobResponseDto remove(Long id, boolean keepPhysicalItems) throws JobManagementException;

    void rename(Long id, String newName) throws JobManagementException;

    /**
     * One doEnable flag applies to every id in the array, so enabling and disabling need separate
     * calls.
     */
    void enable(Long[] idList, boolean doEnable) throws JobManagementException;

    void moveToGroup(Long id, Long groupId) throws JobManagementException;

    /**
     * Takes the same RunRequestDto type that checkReplicationState takes, so one request object
     * can go to both.
     */
    void run(RunRequestDto request) throws JobManagementException;

    CheckReplicationStateResponse checkReplicationState(RunRequestDto request) throws JobManagementException;

    /**
     * Variant of checkReplicationState that takes a JobDto and explicit source vids instead of a
     * RunRequestDto.
     */
    CheckReplicationStateResponse checkReplicationStateJob(JobDto jobDto, String[] sourceVids) throws JobManagementException;

    /**
     * Takes back the CheckReplicationStateResponse from either check method, with its replica
     * states and job ids, plus a source power-on flag.
     */
    void resetReplicationState(CheckReplicationStateResponse request, boolean isPowerOnSourceVm) throws JobManagementException;

    void stop(StopRequestDto request) throws JobManagementException;

    void postMessage(PostMessageRequestDto request) throws JobManagementException;

    /**
     * limit is a boxed Integer, so the type allows null; getSavepointCount takes the same vid and
     * returns only an int.
     */
    List<SavepointDto> getSavepoints(String vid, Integer limit) throws JobManagementException;

    /**
     * startTime and endTime are boxed Longs, while startCount and itemCount are primitive ints and
     * cannot be null; the response has fields for replicaVid, startTime, endTime and totalCount
     * beside the point list.
     */
    RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String journalServiceHost, String replicaVid, Long startTime, Long endTime, int startCount, int itemCount) throws JobManagementException;

    /**
     * Returns a String host for a replica vid, the same kind of value getRealtimeRecoveryPoints
     * takes as its first parameter.
     */
    String detectJournalServiceHost(String replicaVid) throws JobManagementException;

    /**
     * Returns a primitive long, so it cannot signal absence with null.
     */
    long getJobIdByJobUuid(String uuid) throws JobManagementException;

    int getSavepointCount(String vid) throws JobManagementException;

    Map<String, SavepointMetadataDto> getSavepointMetadata(List<String> vidList) throws JobManagementException;

    String getDefaultCredentialForJobObject(String sourceVid) throws JobManagementException;

    /**
     * The canDelete methods return one boolean for the whole array, so they cannot tell which vid
     * blocks deletion; the delete methods take the same array shape.
     */
    boolean canDeleteReplicas(String[] vidList) throws JobManagementException;

    boolean canDeleteRealtimeReplicas(String[] vidList) throws JobManagementException;

    void deleteReplicas(String[] vidList) throws JobManagementException;

    void deleteRealtimeReplicas(String[] vidList) throws JobManagementException;

    /**
     * Both collect methods take the same target vid array and job type filter; this one returns
     * job ids, the next returns job objects.
     */
    List<Long> collectJobsByTargetVidList(String[] targetVidList, ApiConstants.JOB_TYPE filterJobType) throws JobManagementException;

    List<JobObjectDto> collectJobObjectsByTargetVidList(String[] targetVidList, ApiConstants.JOB_TYPE filterJobType) throws JobManagementException;

    /**
     * Takes an id and keepPhysicalItems like remove, but returns nothing, so no CANNOT_LOCK-style
     * result comes back.
     */
    void removeSiteRecoveryAction(Long id, boolean keepPhysicalItems) throws JobManagementException;

    void changeSiteRecoveryActionPosition(Long id, Integer newPosition) throws JobManagementException;

    /**
     * Returns a String array for a PolicyRuleGroupDto narrowed by hypervisor type, job type and
     * site recovery action type.
     */
    String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto, ApiConstants.HvType hvType, ApiConstants.JOB_TYPE jobType, SiteRecoveryActionDto.TYPE actionType) throws JobManagementException;

    long cloneJob(Long id, String jobName) throws JobManagementException;

    boolean isDataConsistencyCheckRequired() throws JobManagementException;

    /**
     * Answers with canMerge and a message; mergeJob then reports SUCCESS, FAILED or PENDING.
     */
    CanMergeJobResponse canMergeJob(CanMergeJobRequest request) throws JobManagementException;

    MergeJobResponseDto mergeJob(MergeJobRequest request) throws JobManagementException;

    /**
     * Takes only an automatic flag and no job, while enableDataConsistencyCheck works on one job
     * id and returns the enabled object count with that id.
     */
    void runDataConsistencyCheck(boolean automatic) throws JobManagementException;

    EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Long id) throws JobManagementException;

    void startExpiredJobHistoryCleanup() throws JobManagementException;

    /**
     * Takes the wide JobStatisticRequest and returns only primitive counts.
     */
    JobStatisticResponse getJobGroupSummaryStatistic(JobStatisticRequest request) throws JobManagementException;

    void saveJobPriority(SaveJobPriorityDto dto) throws JobManagementException;
}

