/*
 * Builds read-only summaries of jobs and job groups for display: status colours, counters, details
 * of the current and last run, per-object rows, used storages and transporters, data-copy charts,
 * savepoint listings and per-day speed statistics. The group and job entry points first pick which
 * executions to summarize, either the current and last run or the latest ones inside a history
 * window. They pass those executions to collect, which fills a JobInfoDto and records the storages
 * and transporters it saw in a SummaryContext. The callers then resolve those recorded ids into
 * storage and transporter DTOs. Work that depends on the hypervisor type goes to a
 * JobSummaryIntegration looked up by that type, and most public methods wrap any Throwable in
 * JobSummaryServiceException.
 */
package com.company.product.services.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.summary.dto.DataCopyReportDto;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsRequest;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.ListSavepointsRequest;
import com.company.product.api.services.job.summary.dto.ListSavepointsResponse;
import com.company.product.api.services.job.summary.dto.LogicalStepDto;
import com.company.product.api.services.job.summary.dto.ObservationDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionExecutionInfo;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionInfoDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionItemExecutionInfo;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.api.services.job.summary.dto.SubgroupInfoDto;
import com.company.product.api.services.job.summary.dto.TransporterInfoDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.dto.LiveJobRunStatisticsInfo;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobFilter;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.job.summary.facade.call.JobSpeedStatisticDto;
import com.company.product.services.job.summary.facade.dao.JobSummaryDao;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.operation.GetProcessedVmsOperation;
import com.company.product.services.job.summary.facade.operation.RenderJobExecutionRetentionPolicyOperation;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.GroupChartCalculationService;
import com.company.product.services.job.summary.facade.util.JobObjectSummaryService;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collects stats and renders it in UI friendly manner
 */
@Service
public class JobSummaryService {
    @Autowired
    private JobService jobService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private GroupService groupService;

    @Autowired
    private GenericResolver gr;

    /**
     * Merges the daily observations of many jobs into the two keyed maps that
     * getGroupDataCopyReports turns into the group chart.
     */
    @Autowired
    private GroupChartCalculationService groupChartCalculationService;

    @Autowired
    private TransporterService transporterService;

    /**
     * Supplies the lock flag and the lock reasons that collect copies onto every JobInfoDto.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    /**
     * Maps a hypervisor type, or a vid in getSummaryInfo, to the integration for it; almost every
     * hypervisor-specific step in this class looks up its integration here rather than keeping one
     * in a field.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * processBackupStorageInfo calls this once per source object to get capacity, allocated size
     * and disk count.
     */
    @Autowired
    private JobObjectSummaryService jobObjectSummaryService;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private SavepointService savepointService;

    /**
     * Receives the errors that are swallowed so that a summary can still be built: current action
     * name, tape savepoint check, savepoint lookups and the same-type job count.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * Used for the source object fields in processBackupStorageInfo, the raw speed rows in
     * getJobSpeedInSpecificRangeDay and the paged job list in getListJobs.
     */
    @Autowired
    private JobSummaryDao jobSummaryDao;

    @Autowired
    private GetProcessedVmsOperation getProcessedVmsOperation;

    @Autowired
    private RenderJobExecutionRetentionPolicyOperation renderJobExecutionRetentionPolicyOperation;

    /**
     * Same as getGroupInfoForReport with ignoreRealtime false, so real-time replication jobs are
     * kept in the summary and its counters.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GroupInfoDto getGroupInfo(@N Group group, DateTimeZone clientZone, boolean collectAllChildJobs,
        @N DateTime startDate, @N DateTime finishDate) throws JobSummaryServiceException {
        return getGroupInfoForReport(group, clientZone, collectAllChildJobs, startDate, finishDate, false);
    }

    /**
     * Walks every job the caller may view in the group's subtree, or every job when group is null,
     * and collects each through collect in group mode. It folds each job's status and counters
     * into one GroupInfoDto, then resolves the storages and transporters recorded along the way.
     * With both dates set, the executions come from that window instead of the latest two.
     * ignoreRealtime drops real-time replication jobs before anything is counted.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GroupInfoDto getGroupInfoForReport(@N Group group, DateTimeZone clientZone, boolean collectAllChildJobs, @N DateTime startDate,
        @N DateTime finishDate, boolean ignoreRealtime) throws JobSummaryServiceException {
        try {
            group = gr.reattach(group);
            // Both dates must be present for history mode; if either one is null the summary uses
            // the job's two most recent executions instead.
            boolean historyMode = startDate != null && finishDate != null;
            GroupInfoDto dto = new GroupInfoDto();
            DateTime now = DatetimeUtils.getCurrentDatetime();

            List<Job> jobs;
            List<Group> groups;
            // A null group is the root view: every job and every group, with the DTO id set to
            // ROOT_GROUP and no vid.
            if (group == null) {
                jobs = gr.getAllSortedByName(Job.class);
                groups = gr.getAllSortedByName(Group.class);

                dto.setId(GroupInfoDto.ROOT_GROUP).setVid(null);
            } else {
                groups = groupService.getByGroup(group, true);
                // The group is added to its own list so that jobs placed directly in it are
                // fetched together with those in the returned groups.
                groups.add(group);
                jobs = jobService.getAllInGroupsSortedByName(groups);

                dto.setName(group.getName())
                    .setId(group.getId())
                    .setVid(InventoryTypeService.toVid(group));
            }

            // Filter jobs according to the user permission
            jobs = filterJobsByPermissions(jobs);
            // Permission filtering comes before the real-time filter; both run before the empty
            // check below, so a group whose jobs are all hidden counts as empty.
            jobs = ignoreRealtimeReplicationJob(jobs, ignoreRealtime);
            // An empty group is GREEN at once. Otherwise the status starts GRAY and can only move
            // up through the enabled jobs, so a group whose jobs are all disabled stays GRAY.
            GroupInfoDto.STATUS globalStatus = jobs.isEmpty() ? GroupInfoDto.STATUS.GREEN : GroupInfoDto.STATUS.GRAY;

            // Keyed by the id of the group that directly holds each job; jobs with no group go
            // under the null key, which the root view reads back below.
            Map<Long, List<JobInfoDto>> groupToJobs = new HashMap<>(10);

            Set<String> usedStorageVids = new HashSet<>(5);
            Set<Long> usedSourceTransporterIds = new HashSet<>(5);
            Set<Long> usedTargetTransporterIds = new HashSet<>(5);
            Set<Long> usedProxyTransporterIds = new HashSet<>(5);

            // One slot per filtered job, filled at the same index as the job in the loop.
            Long[] childJobIds = new Long[jobs.size()];

            // An empty group counts as enabled. A group with jobs starts disabled and turns
            // enabled when the first enabled job is seen.
            dto.setEnabled(jobs.isEmpty());

            // True only if the integration of every job reports an allocated size, and true for an
            // empty list. If any job lacks it, the total is set to NO_DATA here and the per-job
            // increments below are skipped, so a partial sum is never shown.
            boolean isShowSourcesAllocatedSize = isShowSourcesAllocatedSize(jobs);
            if(!isShowSourcesAllocatedSize) {
                dto.setSourcesAllocatedSize(CommonConstants.NO_DATA);
            }

            for (int i = 0; i < jobs.size(); i++) {
                Job job = jobs.get(i);
                if (ignoreRealtime && job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    continue;
                }
                // A fresh group-mode context per job, so collect skips per-object rows and step
                // lookups; the storages and transporters the job records are merged into the
                // shared sets at the end of each pass.
                SummaryContext summaryContext = new SummaryContext(true, clientZone, now);

                childJobIds[i] = job.getId();
                // computeIfAbsent creates the list for a group the first time one of its jobs
                // appears; later jobs of the same group share that list.
                List<JobInfoDto> jobInfoList = groupToJobs.computeIfAbsent(job.getGroup() == null ? null : job.getGroup().getId(),
                    k -> new ArrayList<>(10));

                JobInfoDto recentJobInfoDto;
                // In history mode only the latest execution in the window decides the shown state.
                // Example: window holds A (succeeded) and B (running), so B is the current run and
                // A the last run; if B were terminal, B would be the last run and there would be
                // no current run.
                if (historyMode) {
                    List<JobExecution> jobExecutions = jobExecutionService.getExecutions(job, startDate, finishDate);

                    if (jobExecutions.isEmpty()) {
                        recentJobInfoDto = collect(job, null, null, summaryContext);
                    } else {
                        JobExecution recentExecution = jobExecutions.get(jobExecutions.size() - 1);
                        boolean isRecentTerminal = JobExecution.STATE.isTerminal(recentExecution.getState());
                        boolean isRecentJustCreated = JobExecution.STATE.isJustCreated(recentExecution.getState());
                        // A just-created latest execution is treated as if the job had no run in
                        // the window, so neither current nor last run is set.
                        if (isRecentJustCreated) {
                            recentJobInfoDto = collect(job, null, null, summaryContext);
                        } else if (!isRecentTerminal) {
                            // With a single non-terminal execution in the window there is no
                            // earlier one, so the last run is null.
                            JobExecution beforeRecentExecution = jobExecutions.size() > 1 ? jobExecutions.get(jobExecutions.size() - 2) : null;
                            recentJobInfoDto = collect(job, recentExecution, beforeRecentExecution, summaryContext);
                        } else {
                            recentJobInfoDto = collect(job, null, recentExecution, summaryContext);
                        }
                    }

                    jobInfoList.add(recentJobInfoDto);
                } else {
                    // Outside history mode, getTwoLastExecutions splits the two newest executions
                    // into current and last run.
                    Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);

                    recentJobInfoDto = collect(job, recentExecutions.getOne(), recentExecutions.getTwo(), summaryContext);
                    jobInfoList.add(recentJobInfoDto);
                }

                // File a finger print under group info
                if (recentJobInfoDto.isEnabled()) {
                    // Precedence is RED over YELLOW over GREEN over GRAY: GREEN only lifts GRAY,
                    // YELLOW lifts GRAY or GREEN, and RED always wins. Example: GRAY, then a GREEN
                    // job gives GREEN, a YELLOW job gives YELLOW, a later GREEN job leaves YELLOW.
                    // Any status without a case leaves it unchanged, and disabled jobs are
                    // ignored.
                    switch (recentJobInfoDto.getStatus()) {
                        case GREEN:
                            if (globalStatus == GroupInfoDto.STATUS.GRAY) {
                                globalStatus = GroupInfoDto.STATUS.GREEN;
                            }
                            break;
                        case YELLOW:
                            if (globalStatus == GroupInfoDto.STATUS.GREEN || globalStatus == GroupInfoDto.STATUS.GRAY) {
                                globalStatus = GroupInfoDto.STATUS.YELLOW;
                            }
                            break;
                        case RED:
                            globalStatus = GroupInfoDto.STATUS.RED;
                            break;
                    }
                }

                // One enabled job is enough to mark the whole group enabled.
                if (recentJobInfoDto.isEnabled()) {
                    dto.setEnabled(true);
                }

                // Handling counters
                dto.incrementVmCount(recentJobInfoDto.getVmCount())
                    .incrementVmTemplateCount(recentJobInfoDto.getVmTemplateCount())
                    .incrementDiskCount(recentJobInfoDto.getDiskCount());

                // VM, template and disk counts are added for every job, enabled or not, while the
                // enabled and licensed counts only count jobs that carry those flags.
                if (recentJobInfoDto.isEnabled()) {
                    dto.incrementJobCountEnabled();
                }

                if (recentJobInfoDto.isLicensed()) {
                    dto.incrementJobCountLicensed();
                }

                // Throws FeatureNotSupportedException for a job type it does not list, which fails
                // the whole group summary through the outer catch.
                updateJobTypeCounters(dto, job, recentJobInfoDto);

                dto.incSourcesSize(recentJobInfoDto.getSourcesSize());
                // Skipped when any job lacks allocated size, keeping the NO_DATA value set before
                // the loop.
                if(isShowSourcesAllocatedSize) {
                    dto.incSourcesAllocatedSize(recentJobInfoDto.getSourcesAllocatedSize());
                }

                // A running current run adds one running job and that run's planned VM count.
                if (JobInfoDto.STATE.RUNNING.equals(recentJobInfoDto.getCrState())) {
                    dto.incrementCrJobRunningCount()
                        .incrementCrVmRunningCount(recentJobInfoDto.getCrVmPlanned());
                }

                // Last-run counters only take enabled jobs that have a last run; each increment is
                // 1 when the state matches and 0 otherwise. Example: an enabled job whose last run
                // FAILED adds 1 to the failed count and 0 to the OK and stopped counts.
                if (recentJobInfoDto.isHasLastRun() && recentJobInfoDto.isEnabled()) {
                    dto.setHasLastRun(true)
                        .incrementLrJobOkCount(JobInfoDto.STATE.OK.equals(recentJobInfoDto.getLrState()) ? 1 : 0)
                        .incrementLrJobFailedCount(JobInfoDto.STATE.FAILED.equals(recentJobInfoDto.getLrState()) ? 1 : 0)
                        .incrementLrJobStoppedCount(JobInfoDto.STATE.STOPPED.equals(recentJobInfoDto.getLrState()) ? 1 : 0);
                }

                // Sets de-duplicate across jobs, so a storage or transporter shared by many jobs
                // is resolved only once after the loop.
                usedStorageVids.addAll(summaryContext.getUsedStorages());
                usedSourceTransporterIds.addAll(summaryContext.getUsedSourceTransporters());
                usedTargetTransporterIds.addAll(summaryContext.getUsedTargetTransporters());
                usedProxyTransporterIds.addAll(summaryContext.getUsedProxyTransporters());
            }

            // resolveStorage returns a fresh list, so adding the integration-reported custom
            // storages to it is allowed.
            Collection<StorageInfoDto> storages = resolveStorage(usedStorageVids);
            Collection<StorageInfoDto> customStorages = resolveCustomStorages(jobs);
            storages.addAll(customStorages);
            dto.setStorages(storages);

            dto.setTransporters(resolveTransporters(usedSourceTransporterIds, usedTargetTransporterIds, usedProxyTransporterIds));
            // Setting legend status
            dto.setStatus(globalStatus);

            Long[] immediateChildJobIds;
            // With collectAllChildJobs the ids of every job in the subtree are exposed as
            // immediate children; otherwise only jobs held directly by this group, or jobs without
            // a group in the root view.
            if (collectAllChildJobs) {
                immediateChildJobIds = childJobIds;
            } else {
                List<JobInfoDto> list = groupToJobs.get(group == null ? null : group.getId());
                if (list != null) {
                    immediateChildJobIds = new Long[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        immediateChildJobIds[i] = list.get(i).getId();
                    }
                } else {
                    // No job sits directly in this group, so the immediate list is empty rather
                    // than null.
                    immediateChildJobIds = new Long[]{};
                }
            }

            dto.setChildJobIds(childJobIds);
            dto.setImmediateChildJobIds(immediateChildJobIds);

            // Process sub groups
            for (Group childGroup : groups) {
                // Only immediate children of group are summarized. In the root view, where group
                // is null, these are the groups without a parent.
                if (group == null && childGroup.getGroup() == null || group != null && childGroup.getGroup() != null && group.getId().equals(
                    childGroup.getGroup().getId())) {
                    // Only the ids and names of these subgroups are used; their numbers come from
                    // the JobInfoDto objects already built above, with no extra collect call.
                    List<JobInfoDto> childJobs = new ArrayList<>(5);

                    // Jobs held directly by the subgroup go in first; collectJobs then appends
                    // those of deeper groups.
                    if (groupToJobs.containsKey(childGroup.getId())) {
                        childJobs.addAll(groupToJobs.get(childGroup.getId()));
                    }
                    // collectJobs adds the jobs of every group that has childGroup as a strict
                    // ancestor, on top of the jobs already taken from childGroup.
                    collectJobs(childGroup, groupToJobs, childJobs);

                    // The job count includes jobs of every group below the subgroup, not only its
                    // direct jobs.
                    SubgroupInfoDto infoDto = new SubgroupInfoDto().setName(childGroup.getName()).setJobCount(childJobs.size()).setId(childGroup.getId());
                    // Same start rule as the group status: an empty subgroup is GREEN, otherwise
                    // it starts GRAY and only enabled jobs can lift it.
                    GroupInfoDto.STATUS subgroupStatus = childJobs.isEmpty() ? GroupInfoDto.STATUS.GREEN : GroupInfoDto.STATUS.GRAY;

                    // Counts VMs of all jobs and running jobs whatever their enabled flag; failed
                    // and stopped last runs only count for enabled jobs that have a last run.
                    for (JobInfoDto jid : childJobs) {
                        infoDto.incVmCount(jid.getVmCount()).incJobRunningCount(JobInfoDto.STATE.RUNNING.equals(jid.getCrState()) ? 1 : 0);

                        if (jid.isHasLastRun() && jid.isEnabled()) {
                            infoDto.setHasLastRun(true)
                                .incJobFailedCount(JobInfoDto.STATE.FAILED.equals(jid.getLrState()) ? 1 : 0)
                                .incJobStoppedCount(JobInfoDto.STATE.STOPPED.equals(jid.getLrState()) ? 1 : 0);
                        }

                        // Same RED over YELLOW over GREEN over GRAY precedence as the group status
                        // above.
                        if (jid.isEnabled()) {
                            switch (jid.getStatus()) {
                                case GREEN:
                                    if (subgroupStatus == GroupInfoDto.STATUS.GRAY) {
                                        subgroupStatus = GroupInfoDto.STATUS.GREEN;
                                    }
                                    break;
                                case YELLOW:
                                    if (subgroupStatus == GroupInfoDto.STATUS.GREEN || subgroupStatus == GroupInfoDto.STATUS.GRAY) {
                                        subgroupStatus = GroupInfoDto.STATUS.YELLOW;
                                    }
                                    break;
                                case RED:
                                    subgroupStatus = GroupInfoDto.STATUS.RED;
                                    break;
                            }
                        }
                    }

                    infoDto.setStatus(subgroupStatus);
                }
            }

            return dto;
        } catch (Throwable t) {
            // Any failure, checked or not, reaches the caller as JobSummaryServiceException with
            // the cause attached.
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Returns the same list when the flag is false; otherwise a new list with every real-time
     * replication job removed and the order kept.
     */
    private List<Job> ignoreRealtimeReplicationJob(List<Job> jobListAll, boolean ignoreRealtime) {
        if (!ignoreRealtime) {
            return jobListAll;
        }
        List<Job> result = new ArrayList<>();
        for (Job job : jobListAll) {
            if (job.getType() != Job.TYPE.REAL_TIME_REPLICATION) {
                result.add(job);
            }
        }
        return result;
    }

    /**
     * Looks up the integration by each job's hypervisor type and stops at the first job whose
     * integration reports no allocated size.
     */
    private boolean isShowSourcesAllocatedSize(List<Job> jobs) {
        for (Job job : jobs) {
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job.getHvType());
            boolean hasAllocatedSize = integration.hasAllocatedSize(job);
            if(!hasAllocatedSize) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every listed type bumps the counter keyed by job type and hypervisor type. Backup and
     * backup-copy jobs also add their per-hypervisor backup and root-disk counts, which
     * processBackupStorageInfo filled in collect.
     */
    private void updateJobTypeCounters(GroupInfoDto dto, Job job, JobInfoDto recentJobInfoDto) {
        final ApiConstants.HvType jobHvType = DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType());
        final ApiConstants.JOB_TYPE jobType = DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType());

        switch (job.getType()) {
            case BACKUP:
            case BACKUP_COPY:
                dto.incrementJobCountForType(jobType, jobHvType);

                dto.accountBackupCount(recentJobInfoDto.getHvTypeBackupCount());
                dto.accountBackupHasRootDiskCount(recentJobInfoDto.getHvTypeBackupHasRootDiskCount());
                break;
            case REPLICATION:
            case REAL_TIME_REPLICATION:
            case RECOVERY_VMS:
            case RECOVERY_VMS_FROM_TAPE:
            case REPLICA_FAILOVER:
            case REAL_TIME_REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
            case FLASH_BOOT:
            case SITE_RECOVERY:
            case RECOVERY_ORACLE_DATABASE:
                dto.incrementJobCountForType(jobType, jobHvType);
                break;
            default:
                throw new FeatureNotSupportedException("unknown job type " + job.getType());
        }
    }

    /**
     * Splits the jobs by hypervisor type so each integration is called once with its own jobs.
     * Example: jobs A and B of type X and job C of type Y make two calls, one with A and B and one
     * with C; a null result from an integration adds nothing.
     */
    private Collection<StorageInfoDto> resolveCustomStorages(List<Job> jobs) throws JobSummaryServiceException {
        Map<CommonConstants.HvType, List<Job>> hvTypeJobsMap = new HashMap<>(4);
        for (Job job : jobs) {
            CommonConstants.HvType hvType = job.getHvType();
            if (!hvTypeJobsMap.containsKey(hvType)) {
                hvTypeJobsMap.put(hvType, new ArrayList<>());
            }
            hvTypeJobsMap.get(hvType).add(job);
        }

        Collection<StorageInfoDto> result = new ArrayList<>();
        for (CommonConstants.HvType hvType : hvTypeJobsMap.keySet()) {
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);
            Collection<StorageInfoDto> partialResult = integration.collectCustomStorages(hvTypeJobsMap.get(hvType));
            if (partialResult != null) {
                result.addAll(partialResult);
            }
        }

        return result;
    }

    /**
     * Outside history mode returns one DTO built from the job's two newest executions. In history
     * mode returns one DTO per finished execution in the window, each shown as a last run with no
     * current run. An empty window gives a single DTO with no runs.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobInfoDto> getJobInfo(Job job, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate)
        throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            boolean historyMode = (startDate != null && finishDate != null);
            DateTime now = DatetimeUtils.getCurrentDatetime();

            List<JobInfoDto> jobInfoList;

            if (historyMode) {
                List<JobExecution> jobExecutions = jobExecutionService.getExecutions(job, startDate, finishDate);
                jobInfoList = new ArrayList<>(jobExecutions.size());

                if (jobExecutions.isEmpty()) {
                    JobInfoDto dto = createJobInfoFor(job, clientZone, null, null, now);
                    jobInfoList.add(dto);
                } else {
                    JobExecution recentExecution = jobExecutions.get(jobExecutions.size() - 1);
                    boolean isRecentTerminal = JobExecution.STATE.isTerminal(recentExecution.getState());
                    boolean isRecentJustCreated = JobExecution.STATE.isJustCreated(recentExecution.getState());
                    // The latest execution is dropped when it is still running or only just
                    // created. Example: window holds A and B finished and C running, so DTOs are
                    // built for A and B only.
                    if (!isRecentTerminal || isRecentJustCreated) { //filter current run
                        jobExecutions.remove(jobExecutions.size() - 1);
                    }

                    for (JobExecution je : jobExecutions) {
                        JobInfoDto dto = createJobInfoFor(job, clientZone, null, je, now);
                        jobInfoList.add(dto);
                    }
                }
            } else {
                jobInfoList = new ArrayList<>(1);
                Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);
                JobInfoDto jobInfoDto = createJobInfoFor(job, clientZone, recentExecutions.getOne(), recentExecutions.getTwo(), now);
                jobInfoList.add(jobInfoDto);
            }

            return jobInfoList;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     *
     * @param job job
     * @param clientZone clientZone
     * @param useLiveDataIfExist if true calculate according real job data
     * @return statistic
     * @throws JobSummaryServiceException JobSummaryServiceException
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getJobDataCopyReports(Job job, DateTimeZone clientZone, boolean useLiveDataIfExist)
        throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            // Live data is used only when the caller asks for it, the job is running now and live
            // statistics exist; in any other case the stored run observations are charted.
            if (useLiveDataIfExist && jobExecutionService.isRunningNow(job)) {
                LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
                if (jobRunStatistics != null) {
                    return calculateLiveDataCopyReport(jobRunStatistics, job, clientZone);
                }
            }
            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);

            List<JobSummaryObservation> list = job.getStatistics().getRunObservations();
            // Only the last seven run observations are charted. Example: 10 observations give
            // start 3, so indices 3 through 9 are used; 5 observations give start 0.
            final int start = list.size() > 7 ? (list.size() - 7) : 0;
            int listSize = list.size();
            for (int i = start; i < listSize; i++) {
                final JobSummaryObservation obs = list.get(i);

                // Each observation yields two points at the same time in the client zone: one for
                // transferred data and one for speed.
                transferredDataReports.add(new ObservationDto(obs.getTarget().withZone(clientZone),
                    obs.getDataTransferredUncompressed(),
                    obs.getDataTransferred(),
                    obs.getEvents(),
                        obs.getSampleCount(),
                        obs.getId()
                ));

                averageSpeedReports.add(new ObservationDto(obs.getTarget().withZone(clientZone),
                    obs.getSpeed(), obs.getEvents(),
                        obs.getSampleCount(),
                        obs.getId()));
            }

            // Stored history is never a live copy, so every live flag is false and daily mode is
            // off.
            return new DataCopyReportDto()
                .setVid(InventoryTypeService.toVid(job))
                .setDataCopyStarting(false)
                .setDataCopyInProgress(false)
                .setDataCopyFinished(false)
                .setDailyMode(false)
                .setTransferredDataReports(transferredDataReports)
                .setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Charts one running job. A finished copy shows only its final report; otherwise at most the
     * last 40 live reports are used. Example: 55 reports give start 15, so reports 15 through 54
     * are charted.
     */
    private DataCopyReportDto calculateLiveDataCopyReport(LiveJobRunStatisticsInfo jobRunStatistics, Job job, DateTimeZone clientZone) {
        List<ObservationDto> transferredDataReports = new ArrayList<>(10);
        List<ObservationDto> averageSpeedReports = new ArrayList<>(10);

        List<JobDataCopyReport> list;
        if (jobRunStatistics.isDataCopyFinished()) {
            list = new ArrayList<>(1);
            list.add(jobRunStatistics.getFinalJobDataCopyReport());
        } else {
            list = jobRunStatistics.getJobLiveDataCopyReports();
        }

        final int start = list.size() > 40 ? (list.size() - 40) : 0;
        int listSize = list.size();
        for (int i = start; i < listSize; i++) {
            final JobDataCopyReport jobDataCopyReport = list.get(i);
            transferredDataReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                jobDataCopyReport.getTotalDataCopiedUncompressed(),
                jobDataCopyReport.getTotalDataCopied()));

            averageSpeedReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                jobDataCopyReport.getAverageSpeed()));
        }

        // Unlike the stored path, the live flags, start time and job type come from the running
        // job's statistics.
        return new DataCopyReportDto()
            .setVid(InventoryTypeService.toVid(job))
            .setDataCopyStarting(jobRunStatistics.isDataCopyStarting())
            .setDataCopyInProgress(jobRunStatistics.isDataCopyInProgress())
            .setDataCopyFinished(jobRunStatistics.isDataCopyFinished())
            .setDailyMode(false)
            .setTransferredDataReports(transferredDataReports)
            .setAverageSpeedReports(averageSpeedReports)
            .setJobStartTime(jobRunStatistics.getJobStarted())
            .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()));
    }

    /**
     * Charts a whole group, or every job when group is null. Live data from running jobs wins when
     * any exists; otherwise each job's daily observations are aggregated into one point per key.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getGroupDataCopyReports(@N Group group, DateTimeZone clientZone, boolean useLiveDataIfExist)
        throws JobSummaryServiceException {
        try {
            group = gr.reattach(group);

            List<Job> jobs;
            if (group == null) {
                jobs = gr.getAllSortedByName(Job.class);
            } else {
                List<Group> groups = groupService.getByGroup(group, true);
                groups.add(group);

                jobs = jobService.getAllInGroupsSortedByName(groups);
            }

            // Only running jobs whose data copy is in progress contribute live reports; if none
            // do, the method falls back to the daily aggregate below.
            if (useLiveDataIfExist) {
                List<JobDataCopyReport> jobDataCopyReports = new ArrayList<>();
                for (Job job : jobs) {
                    if (jobExecutionService.isRunningNow(job)) {
                        LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
                        if (jobRunStatistics != null && jobRunStatistics.isDataCopyInProgress()) {
                            jobDataCopyReports.addAll(jobRunStatistics.getJobLiveDataCopyReports());
                        }
                    }
                }

                if (!jobDataCopyReports.isEmpty()) {
                    // The group overload of calculateLiveDataCopyReport walks the list from index
                    // 0, so it receives the merged reports of all jobs in reverse natural order.
                    jobDataCopyReports.sort(Collections.reverseOrder());
                    return calculateLiveDataCopyReport(jobDataCopyReports, group, clientZone);
                }
            }

            // Both maps are filled by groupChartCalculationService.aggregate through the shared
            // context, one entry per key in each map.
            Map<Long, ObservationDto> processedData = new HashMap<>(10); // drop map
            Map<Long, ObservationDto> processSpeed = new HashMap<>(10); // averaging map

            GroupChartCalculationService.CalculationContext chartContext =
                new GroupChartCalculationService.CalculationContext(processedData, processSpeed, clientZone);

            for (Job job : jobs) {
                List<JobSummaryObservation> jobObservations = job.getStatistics().getDailyObservations();

                if (!jobObservations.isEmpty()) {
                    // Jobs without daily observations are skipped, so they add nothing to the
                    // chart.
                    groupChartCalculationService.aggregate(chartContext, jobObservations);
                }
            }

            // Keys are sorted ascending so the chart points come out in key order; each key is
            // read from both maps to keep the two lists aligned.
            List<Long> rdKeys = new ArrayList<>(processedData.keySet());
            Collections.sort(rdKeys);

            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
            for (Long key : rdKeys) {
                transferredDataReports.add(processedData.get(key));
                averageSpeedReports.add(processSpeed.get(key));
            }

            // Daily mode is on here; the vid is null in the root view.
            return new DataCopyReportDto()
                .setVid(group == null ? null : InventoryTypeService.toVid(group))
                .setDataCopyStarting(false)
                .setDataCopyInProgress(false)
                .setDataCopyFinished(false)
                .setDailyMode(true)
                .setTransferredDataReports(transferredDataReports)
                .setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Merges live reports of many jobs into chart points. Starting at the first report, every
     * following report less than 15 seconds from that sample joins its bucket. Each bucket becomes
     * one point at the sample's time holding the sums of speed and data. At most 40 points are
     * built.
     */
    private DataCopyReportDto calculateLiveDataCopyReport(List<JobDataCopyReport> jobDataCopyReports, Group group, DateTimeZone clientZone) {
        List<ObservationDto> transferredDataReports = new ArrayList<>(10);
        List<ObservationDto> averageSpeedReports = new ArrayList<>(10);

        int i = 0;
        while (i < jobDataCopyReports.size() && transferredDataReports.size() < 40) {
            List<JobDataCopyReport> dataCopyPointReports = new ArrayList<>(3);
            // sample report
            JobDataCopyReport sample = jobDataCopyReports.get(i++);
            DateTime sampleReportTime = sample.getReportTime();
            dataCopyPointReports.add(sample);

            // The report that ends a bucket is not consumed: the loop breaks before incrementing
            // i, so it becomes the next bucket's sample. Example: sample at T, then T-5s, T-12s
            // and T-20s: the first two join (5 and 12 are below 15) and T-20s starts the next
            // bucket.
            for (; i < jobDataCopyReports.size(); i++) {
                JobDataCopyReport jobDataCopyReport = jobDataCopyReports.get(i);
                Seconds seconds = Seconds.secondsBetween(jobDataCopyReport.getReportTime(), sampleReportTime);
                if (seconds.getSeconds() >= 15) {
                    break;
                }
                dataCopyPointReports.add(jobDataCopyReport);
            }

            // Sums, not averages, so a point shows the combined speed and data of all jobs in that
            // bucket.
            long totalAverageSpeed = 0;
            long totalTransferredDataUncompressed = 0;
            long totalTransferredData = 0;
            for (JobDataCopyReport dataCopyPointReport : dataCopyPointReports) {
                totalAverageSpeed += dataCopyPointReport.getAverageSpeed();
                totalTransferredDataUncompressed += dataCopyPointReport.getTotalDataCopiedUncompressed();
                totalTransferredData += dataCopyPointReport.getTotalDataCopied();
            }

            DateTime timeWithClientZone = sampleReportTime.withZone(clientZone);

            transferredDataReports.add(new ObservationDto(timeWithClientZone,
                totalTransferredDataUncompressed,
                totalTransferredData));

            averageSpeedReports.add(new ObservationDto(timeWithClientZone, totalAverageSpeed));
        }

        // The buckets were built in input order; reversing both lists puts the last-built bucket
        // first in the chart, the same way in each list.
        Collections.reverse(transferredDataReports);
        Collections.reverse(averageSpeedReports);

        // In-progress is always true here because only reports from copies in progress are passed
        // in.
        return new DataCopyReportDto()
            .setVid(group == null ? null : InventoryTypeService.toVid(group))
            .setDataCopyStarting(false)
            .setDataCopyInProgress(true)
            .setDataCopyFinished(false)
            .setDailyMode(false)
            .setTransferredDataReports(transferredDataReports)
            .setAverageSpeedReports(averageSpeedReports);
    }

    /**
     * Charts the stored reports of one past run. A null or empty report list gives empty charts
     * rather than an error; the vid is taken from the observation itself.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getHistoryJobDataCopyReports(Long jobRunObservationId, DateTimeZone clientZone)
        throws JobSummaryServiceException {
        try {
            JobSummaryObservation jobSummaryObservation = gr.get(JobSummaryObservation.class, jobRunObservationId);
            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);

            // Stored reports use a different JobDataCopyReport class from the live one, with
            // TotalTransferredData getters instead of TotalDataCopied ones.
            List<com.company.product.services.job.jobStatistics.model.JobDataCopyReport> jobDataCopyReports =
                jobSummaryObservation.getJobDataCopyReports();
            if (jobDataCopyReports != null && !jobDataCopyReports.isEmpty()) {
                for (com.company.product.services.job.jobStatistics.model.JobDataCopyReport jobDataCopyReport : jobDataCopyReports) {
                    transferredDataReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                        jobDataCopyReport.getTotalTransferredDataUncompressed(),
                        jobDataCopyReport.getTotalTransferredData()));

                    averageSpeedReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                        jobDataCopyReport.getAverageSpeed()));
                }
            }

            return new DataCopyReportDto()
                .setVid(InventoryTypeService.toVid(jobSummaryObservation))
                .setDataCopyStarting(false)
                .setDataCopyInProgress(false)
                .setDataCopyFinished(false)
                .setDailyMode(false)
                .setTransferredDataReports(transferredDataReports)
                .setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Public form that treats the given execution as the last run with no current run and uses the
     * current time for relative dates.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobInfoDto createJobInfoFor(Job job, DateTimeZone clientZone, JobExecution jobExecution) throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            return createJobInfoFor(job, clientZone, null, jobExecution, DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Runs collect in job mode, so per-object rows, steps and actions are filled. It then resolves
     * only this job's transporters and storages, adding any custom storages from the job's
     * integration.
     */
    private JobInfoDto createJobInfoFor(Job job, DateTimeZone clientZone, @N JobExecution currentRun, JobExecution lastRun, DateTime now)
        throws JobSummaryServiceException {
        SummaryContext summaryContext = new SummaryContext(false, clientZone, now);
        JobInfoDto dto = collect(job, currentRun, lastRun, summaryContext);

        Collection<TransporterInfoDto> transporters = resolveTransporters(summaryContext.getUsedSourceTransporters(),
            summaryContext.getUsedTargetTransporters(), summaryContext.getUsedProxyTransporters());
        Collection<StorageInfoDto> storages = resolveStorage(summaryContext.getUsedStorages());
        Collection<StorageInfoDto> customStorages = resolveCustomStorages(CollectionUtils.arl(job));
        storages.addAll(customStorages);

        dto.setTransporters(transporters).setStorages(storages);
        return dto;
    }

    /**
     * Collects the summary info for the passed containerVid or resourceVid.
     * If containerVid is a job vid, the integration of the job's hypervisor type is used,
     * otherwise the integration is resolved by resourceVid.
     *
     * @param containerVid container vid, may be a job vid
     * @param resourceVid work item vid to collect data for
     * @param lrStepVid last Step vid
     * @param <T> result type
     * @return collected data
     * @throws JobSummaryServiceException on error
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> T getSummaryInfo(@N String containerVid, String resourceVid, @N String lrStepVid) throws JobSummaryServiceException {
        // When containerVid names a job, the job's hypervisor type picks the integration;
        // otherwise the resourceVid does.
        try {
            JobSummaryIntegration integration;
            if (containerVid != null && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                Job job = InventoryUtils.getExisting(gr, containerVid);
                integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job.getHvType());
            } else {
                integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).getByVid(resourceVid);
            }

            // The result is cast without checks, so the type the caller expects must match what
            // the integration returns or a ClassCastException surfaces at the caller's assignment.
            return (T) integration.getSummaryInfo(containerVid, resourceVid, lrStepVid);
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Builds one job's DTO: identity and lock flags, current-run and last-run fields, a status
     * colour, and job options and schedules. Outside group mode it also adds per-object rows, site
     * recovery actions and the average duration. A switch on the job type then adds storage and
     * backup data or hands off to the hypervisor integration, which may also record used storages
     * and transporters in the context.
     */
    private JobInfoDto collect(Job job, @N JobExecution currentRun, @N JobExecution lastRun, SummaryContext context)
        throws JobSummaryServiceException {
        try {
            boolean isSiteRecovery = job.isSiteRecovery();
            JobInfoDto dto = new JobInfoDto();
            DateTime now = context.getNow();

            JobOptions jobOptions = job.getJobOptions();

            // Status starts GREEN and becomes GRAY for a disabled job; the last-run rules below
            // only apply while status.isFinal() is false and there is no current run.
            GroupInfoDto.STATUS status = GroupInfoDto.STATUS.GREEN;

            JobSummaryIntegration jobIntegration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job.getHvType());
            SourceObjectCountDto sourceObjectCount = jobIntegration.getSourceObjectCount(job);

            boolean isLocked = lockService.isLocked(job);
            boolean isRunningJobLocked = jobService.isLockedRunningJobForEditing(job.getId());
            Collection<LockingConstants.LOCK_REASON> lockReasons = lockService.getLockedStatus(job).getLockReasons();
            // getTotalJobSameType logs any failure and returns 0, so a failed count never aborts
            // the summary.
            int sameJobTypeCount = getTotalJobSameType(job);

            dto.setName(job.getName())
                .setId(job.getId())
                .setVid(InventoryTypeService.toVid(job))
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType()))
                .setAdded(job.getAdded())
                .setUpdated(job.getUpdated())
                .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
                .setVmCount(sourceObjectCount.getVmCount())
                .setVmTemplateCount(sourceObjectCount.getVmTemplateCount())
                .setEnabled(job.getEnabledForProcessing())
                .setLicensed(job.getLicensed())
                .setEdited(job.getEdited())
                .setLocked(isLocked)
                .setLockedRunningJob(isRunningJobLocked)
                .setScheduleRetention(job.getScheduleRetention())
                .setLockReasons(lockReasons.stream()
                    .map(item -> DtoHelperService.convertTo(ApiConstants.LOCK_REASON.class, item))
                    .collect(Collectors.toSet()));

            if (!job.getEnabledForProcessing()) {
                status = GroupInfoDto.STATUS.GRAY;
            }

            // A current run fills the cr fields from its summary; adhoc is the inverse of
            // scheduled run. With no current run the state depends only on whether the job has
            // enabled schedules.
            if (currentRun != null) {
                JobExecutionSummary summary = currentRun.getSummary();

                dto.setCrState(JobInfoDto.STATE.RUNNING)
                    .setCrDate(currentRun.getAdded())
                    .setCrDateRelative(RenderingUtils.msRelative(currentRun.getAdded(), now))
                    .setCrVmPlanned(summary.getVmPlannedCount())
                    .setCrVmOk(summary.getVmOkCount())
                    .setCrVmFailed(summary.getVmFailedCount())
                    .setCrVmSkipped(summary.getVmSkippedCount())
                    .setCrVmStopped(summary.getVmStoppedCount())
                    .setCrProgress(summary.getProgress())
                    .setCrAdhoc(!summary.getScheduledRun())
                    .setCrSiteRecoveryRunType(
                        DtoHelperService.convertTo(ApiConstants.SITE_RECOVERY_RUN_TYPE.class, currentRun.getSiteRecoveryRunType()))
                    .setCrRecoveryTimeObjectiveType(DtoHelperService.convertTo(ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.class,
                        currentRun.getRecoveryTimeObjectiveType()))
                    .setCrRecoveryTimeObjective(currentRun.getRecoveryTimeObjective())
                    .setCrFailoverType(DtoHelperService.convertTo(ApiConstants.FAILOVER_TYPE.class, currentRun.getFailoverType()));
            } else {
                dto.setCrState(job.hasEnabledSchedules() ? JobInfoDto.STATE.WAITING_SCHEDULE : JobInfoDto.STATE.WAITING_DEMAND);
            }

            // The last run's terminal state maps to OK, FAILED or STOPPED; any other state is
            // shown as RUNNING by convertTerminalState.
            if (lastRun != null) {
                JobExecutionSummary summary = lastRun.getSummary();
                JobExecution.STATE lastRunState = lastRun.getState();

                dto
                    .setHasLastRun(true)
                    .setLrState(convertTerminalState(lastRunState))
                    .setLrDate(lastRun.getStarted())
                    .setLrFinishDate(lastRun.getFinished())
                    .setLrSpeed(summary.getSpeed())
                    .setLrDurationMs(summary.getDuration())
                    .setLrData(summary.getDataTransferredUncompressed())
                    .setLrDataKb(summary.getDataTransferredUncompressed() / 1024)
                    .setLrVmOk(summary.getVmOkCount())
                    .setLrVmFailed(summary.getVmFailedCount())
                    .setLrVmSkipped(summary.getVmSkippedCount())
                    .setLrVmStopped(summary.getVmStoppedCount())
                    .setLrAdhoc(!summary.getScheduledRun())
                    .setLrSiteRecoveryRunType(DtoHelperService.convertTo(ApiConstants.SITE_RECOVERY_RUN_TYPE.class,
                        lastRun.getSiteRecoveryRunType()))
                    .setLrRecoveryTimeObjectiveType(DtoHelperService.convertTo(ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.class,
                        lastRun.getRecoveryTimeObjectiveType()))
                    .setLrRecoveryTimeObjective(lastRun.getRecoveryTimeObjective())
                    .setLrFailoverType(DtoHelperService.convertTo(ApiConstants.FAILOVER_TYPE.class, lastRun.getFailoverType()))
                    .setLrJobPriority(lastRun.getJobPriority());

                // Backup jobs sum skipped items across the last run's steps; steps with a null
                // count are ignored. Example: counts 3, null and 2 give 5; if all are null the
                // value stays null.
                if (Job.TYPE.BACKUP.equals(job.getType())) {
                    List<JobExecutionStep> jess = gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", lastRun);
                    for (JobExecutionStep jes : jess) {
                        if (jes.getSkippedItemsCount() != null) {
                            if (dto.getLrSkippedItems() == null) {
                                dto.setLrSkippedItems(jes.getSkippedItemsCount());
                            } else {
                                dto.setLrSkippedItems(dto.getLrSkippedItems() + jes.getSkippedItemsCount());
                            }
                        }
                    }
                }

                int ratio = summary.getCompressionRatio();
                // A recovery job with ratio 0 shows NO_DATA; every other case shows the ratio as
                // stored.
                dto.setLrCompressionRatio(job.getType().equals(Job.TYPE.RECOVERY_VMS) && ratio == 0 ? CommonConstants.NO_DATA : ratio);

                // Non-site-recovery rules: any failed VM or a FAILED run gives RED; otherwise any
                // stopped VM or a STOPPED run gives YELLOW; otherwise a run with no OK VM gives
                // RED. Example: a SUCCEEDED run with 0 OK, 0 failed and 0 stopped VMs is RED.
                if (!isSiteRecovery) {
                    if (!status.isFinal() && currentRun == null) {
                        if (summary.getVmFailedCount() > 0 || JobExecution.STATE.FAILED.equals(lastRunState)) {
                            status = GroupInfoDto.STATUS.RED;
                        } else if (summary.getVmStoppedCount() > 0 || JobExecution.STATE.STOPPED.equals(lastRunState)) {
                            status = GroupInfoDto.STATUS.YELLOW;
                        } else if (summary.getVmOkCount() == 0) {
                            status = GroupInfoDto.STATUS.RED;
                        }
                    }
                }
            } else {
                dto.setHasLastRun(false);
            }

            // Per-object detail is built only in job mode, which keeps group summaries from
            // loading steps for every job.
            if (!context.isGroupMode()) {
                // Steps are keyed by source vid; if two steps share a vid, the later one in the
                // list replaces the earlier.
                Map<String, JobExecutionStep> sourceToCrStep = new HashMap<>(sourceObjectCount.getVmCount());
                Map<String, JobExecutionStep> sourceToLrStep = new HashMap<>(sourceObjectCount.getVmCount());

                if (currentRun != null) {
                    List<JobExecutionStep> steps = jobExecutionStepService.getByJobExecution(currentRun);

                    for (JobExecutionStep jes : steps) {
                        sourceToCrStep.put(jes.getSourceVid(), jes);
                    }

                    // Action executions of the current run are collected for every job type, while
                    // those of the last run are collected for site recovery jobs only.
                    List<SiteRecoveryActionExecutionInfo> crActionExecutions = collectActionExecutions(currentRun);
                    dto.setCrActionExecutions(crActionExecutions);
                }

                if (lastRun != null) {
                    List<JobExecutionStep> steps = jobExecutionStepService.getByJobExecution(lastRun);

                    for (JobExecutionStep jes : steps) {
                        sourceToLrStep.put(jes.getSourceVid(), jes);
                    }

                    if (isSiteRecovery) {
                        List<SiteRecoveryActionExecutionInfo> lrActionExecutions = collectActionExecutions(lastRun);
                        dto.setLrActionExecutions(lrActionExecutions);

                        int countActionSucceed = 0;
                        int countActionFailed = 0;
                        int countActionSkipped = 0;
                        int countActionStopped = 0;

                        // Every action must be SUCCEEDED, FAILED, SKIPPED or STOPPED; any other
                        // state throws FeatureNotSupportedException, which fails the whole
                        // collect.
                        for (SiteRecoveryActionExecutionInfo actionExecution : lrActionExecutions) {
                            switch (actionExecution.getState()) {
                                case SUCCEEDED:
                                    countActionSucceed++;
                                    break;
                                case FAILED:
                                    countActionFailed++;
                                    break;
                                case SKIPPED:
                                    countActionSkipped++;
                                    break;
                                case STOPPED:
                                    countActionStopped++;
                                    break;
                                default:
                                    throw new FeatureNotSupportedException();
                            }
                        }

                        dto.setLrActionSucceed(countActionSucceed)
                            .setLrActionFailed(countActionFailed)
                            .setLrActionSkipped(countActionSkipped)
                            .setLrActionStopped(countActionStopped);

                        // Site recovery status depends only on the run state, not on VM counts:
                        // FAILED gives RED, STOPPED gives YELLOW, anything else leaves it as it
                        // is.
                        if (!status.isFinal() && currentRun == null) {
                            if (JobExecution.STATE.FAILED.equals(lastRun.getState())) {
                                status = GroupInfoDto.STATUS.RED;
                            } else if (JobExecution.STATE.STOPPED.equals(lastRun.getState())) {
                                status = GroupInfoDto.STATUS.YELLOW;
                            }
                        }
                    }
                }

                // Object rows follow the job's execution order; their current-run item counts are
                // summed into the job totals.
                List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
                dto.setObjects(new ArrayList<>(orderedList.size()));

                long crTotalProcessedItem = 0;
                long crTotalNewProcessedItem = 0;
                for (SourceObject sourceObject : orderedList) {
                    JobExecutionStep crStep = sourceToCrStep.get(sourceObject.getSourceVid());
                    JobExecutionStep lrStep = sourceToLrStep.get(sourceObject.getSourceVid());

                    JobObjectInfoDto joDto = createJobObjectDto(sourceObject, crStep, lrStep, job.hasEnabledSchedules(), currentRun);

                    crTotalProcessedItem += joDto.getCrProcessedItem();
                    crTotalNewProcessedItem += joDto.getCrNewProcessedItem();

                    Identifiable vmObject = InventoryUtils.get(gr, sourceObject.getSourceVid());
                    if (vmObject instanceof VirtualMachine) {
                        VirtualMachine vm = (VirtualMachine) vmObject;
                        // Marks the row only when the current run uses storage snapshot mode and
                        // the source is a VM that is not a template.
                        if (isStorageSnapshotBackupMode(currentRun, vm)) {
                            joDto.setBackupMethodMode(ApiConstants.BACKUP_METHOD_MODE.STORAGE_SNAPSHOT);
                        }
                    }

                    dto.getObjects().add(joDto);
                }

                // Real-time replication jobs list failed objects first, where failed means failed
                // in the current or last run. List.sort is stable, so execution order is kept
                // within each of the two bands.
                if (job != null && job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    dto.getObjects().sort((o1, o2) -> {
                        boolean failed1 = ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o1.getCrState())
                            || ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o1.getLrState());
                        boolean failed2 = ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o2.getCrState())
                            || ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o2.getLrState());

                        return Boolean.compare(failed2, failed1);
                    });
                }

                dto.setCrTotalProcessedItem(crTotalProcessedItem);
                dto.setCrTotalNewProcessedItem(crTotalNewProcessedItem);

                List<SiteRecoveryAction> actions = job.getActions();
                List<SiteRecoveryActionInfoDto> actionDtos = new ArrayList<>(actions.size());

                // Each action is copied into a DTO with its enums converted; the integration for
                // the action's own hypervisor type then adds the type-specific details.
                for (SiteRecoveryAction action : actions) {
                    final SiteRecoveryActionDto.WAITING_BEHAVIOR waitingBehavior =
                        DtoHelperService.convertTo(SiteRecoveryActionDto.WAITING_BEHAVIOR.class, action.getWaitingBehavior());
                    final SiteRecoveryActionDto.ACTION_MODE actionMode =
                        DtoHelperService.convertTo(SiteRecoveryActionDto.ACTION_MODE.class, action.getActionMode());
                    final SiteRecoveryActionDto.ERROR_HANDLING_MODE errorHandlingMode =
                        DtoHelperService.convertTo(SiteRecoveryActionDto.ERROR_HANDLING_MODE.class, action.getErrorHandlingMode());

                    SiteRecoveryActionInfoDto actionDto = ((SiteRecoveryActionInfoDto) new SiteRecoveryActionInfoDto()
                        .setId(action.getId())
                        .setUuid(action.getUuid())
                        .setType(DtoHelperService.convertTo(SiteRecoveryActionDto.TYPE.class, action.getType()))
                        .setEnabled(action.getEnabled())
                        .setActionMode(actionMode)
                        .setWaitingBehavior(waitingBehavior)
                        .setErrorHandlingMode(errorHandlingMode)
                        .setPosition(action.getPosition()));

                    JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(action.getHvType());
                    integration.createSiteRecoveryActionDetailsDto(action, actionDto);

                    actionDtos.add(actionDto);
                }
                dto.setActions(actionDtos);
            }

            // Each option enum is converted one to one; only the target location type is guarded
            // against null before conversion.
            ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode =
                DtoHelperService.convertTo(ApiConstants.DIFFERENTIAL_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());
            ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode =
                DtoHelperService.convertTo(ApiConstants.SCRIPT_EXECUTION_MODE.class, jobOptions.getPreScriptExecutionMode());
            ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode =
                DtoHelperService.convertTo(ApiConstants.SCRIPT_EXECUTION_MODE.class, jobOptions.getPostScriptExecutionMode());
            ApiConstants.SCRIPT_BEHAVIOR preScriptBehavior =
                DtoHelperService.convertTo(ApiConstants.SCRIPT_BEHAVIOR.class, jobOptions.getPreScriptBehavior());
            ApiConstants.SCRIPT_BEHAVIOR postScriptBehavior =
                DtoHelperService.convertTo(ApiConstants.SCRIPT_BEHAVIOR.class, jobOptions.getPostScriptBehavior());
            ApiConstants.SCRIPT_ERROR_MODE preScriptErrorMode =
                DtoHelperService.convertTo(ApiConstants.SCRIPT_ERROR_MODE.class, jobOptions.getPreScriptErrorMode());
            ApiConstants.SCRIPT_ERROR_MODE postScriptErrorMode =
                DtoHelperService.convertTo(ApiConstants.SCRIPT_ERROR_MODE.class, jobOptions.getPostScriptErrorMode());
            ApiConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
                DtoHelperService.convertTo(ApiConstants.NETWORK_ACCELERATION_MODE.class, jobOptions.getNetworkAccelerationMode());
            ApiConstants.APP_AWARE_MODE applicationAwareMode =
                DtoHelperService.convertTo(ApiConstants.APP_AWARE_MODE.class, jobOptions.getApplicationAwareMode());
            ApiConstants.THIN_DISK_MODE thinDiskMode =
                DtoHelperService.convertTo(ApiConstants.THIN_DISK_MODE.class, jobOptions.getThinDiskMode());
            ApiConstants.EBS_VOLUME_MODE ebsVolumeMode =
                DtoHelperService.convertTo(ApiConstants.EBS_VOLUME_MODE.class, jobOptions.getEbsVolumeMode());
            ApiConstants.TEMPORARY_VOLUME_TYPE temporaryVolumeType =
                DtoHelperService.convertTo(ApiConstants.TEMPORARY_VOLUME_TYPE.class, jobOptions.getTemporaryVolumeType());
            ApiConstants.ENCRYPTION_MODE encryptionMode =
                DtoHelperService.convertTo(ApiConstants.ENCRYPTION_MODE.class, jobOptions.getEncryptionMode());
            ApiConstants.RECOVERY_TYPE recoveryType =
                DtoHelperService.convertTo(ApiConstants.RECOVERY_TYPE.class, jobOptions.getRecoveryType());
            ApiConstants.TRANSPORTER_MODE transporterMode =
                DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE.class, jobOptions.getTransporterMode());
            ApiConstants.LOG_TRUNCATION_MODE exchangeLogTruncationMode =
                DtoHelperService.convertTo(ApiConstants.LOG_TRUNCATION_MODE.class, jobOptions.getExchangeLogTruncationMode());
            ApiConstants.LOG_TRUNCATION_MODE sqlLogTruncationMode =
                DtoHelperService.convertTo(ApiConstants.LOG_TRUNCATION_MODE.class, jobOptions.getSqlLogTruncationMode());
            ApiConstants.VM_VERIFICATION_TYPE vmVerificationType =
                DtoHelperService.convertTo(ApiConstants.VM_VERIFICATION_TYPE.class, jobOptions.getVmVerificationType());
            ApiConstants.RUN_SETTINGS_TYPE fullBackupRunSettingsType =
                DtoHelperService.convertTo(ApiConstants.RUN_SETTINGS_TYPE.class, jobOptions.getFullBackupRunSettingsType());
            ApiConstants.FULL_BACKUP_MODE fullBackupMode =
                DtoHelperService.convertTo(ApiConstants.FULL_BACKUP_MODE.class, jobOptions.getFullBackupMode());
            ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType =
                DtoHelperService.convertTo(ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.class, jobOptions.getRecoveryTimeObjectiveType());
            ApiConstants.TARGET_LOCATION_TYPE targetLocationType = null;
            if (jobOptions.getTargetLocationType() != null) {
                targetLocationType =
                    DtoHelperService.convertTo(ApiConstants.TARGET_LOCATION_TYPE.class, jobOptions.getTargetLocationType());
            }
            ApiConstants.TARGET_STORAGE_TYPE targetStorageType =
                DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, job.getTargetStorageType());

            // A retention policy is built from the options only when the job does not use schedule
            // retention; with schedule retention it is null.
            dto.setDifferentialTrackingMode(differentialTrackingMode)
                .setPreScriptPath(jobOptions.getPreScriptExecutionPath())
                .setPostScriptPath(jobOptions.getPostScriptExecutionPath())
                .setPreScriptExecutionMode(preScriptExecutionMode)
                .setPostScriptExecutionMode(postScriptExecutionMode)
                .setPreScriptBehavior(preScriptBehavior)
                .setPostScriptBehavior(postScriptBehavior)
                .setPreScriptErrorMode(preScriptErrorMode)
                .setPostScriptErrorMode(postScriptErrorMode)
                .setThinDiskMode(thinDiskMode)
                .setEbsVolumeMode(ebsVolumeMode)
                .setTemporaryVolumeType(temporaryVolumeType)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptionMode(encryptionMode)
                .setApplicationAwareMode(applicationAwareMode)
                .setPowerVmsOn(Boolean.TRUE.equals(jobOptions.getPowerVmsOn()))
                .setGenerateMac(Boolean.TRUE.equals(jobOptions.getGenerateMac()))
                .setRecoveryType(recoveryType)
                .setPowerSourceVmsOff(Boolean.TRUE.equals(jobOptions.getPowerSourceVmsOff()))
                .setSendReports(Boolean.TRUE.equals(jobOptions.getSendReports()))
                .setTransporterMode(transporterMode)
                .setExchangeLogTruncationMode(exchangeLogTruncationMode)
                .setSqlLogTruncationMode(sqlLogTruncationMode)
                .setVmVerificationType(vmVerificationType)
                .setFullBackupRunSettingsType(fullBackupRunSettingsType)
                .setFullBackupMode(fullBackupMode)
                .setRunFullOnPreFullFailed(jobOptions.getRunFullOnPreFullFailed())
                .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                .setRecoveryTimeObjective(jobOptions.getRecoveryTimeObjective())
                .setRetentionPolicy(job.getScheduleRetention() ? null : DtoHelperService.create(jobOptions))
                .setTargetLocationType(targetLocationType);

            List<JobScheduleProperties> jobSchedules = job.getJobSchedules();
            List<ScheduleDto> scheduleDtos = new ArrayList<>(jobSchedules.size());

            for (JobScheduleProperties jobSchedule : jobSchedules) {
                ScheduleDto scheduleDto = DtoHelperService.createFromJobSchedule(jobSchedule, true);

                // Trigger names are filled only when the trigger item still resolves; otherwise
                // those fields stay unset.
                if (jobSchedule.getTriggerItem() != null) {
                    Identifiable triggerItem = InventoryUtils.get(gr, jobSchedule.getTriggerItem());

                    if (triggerItem != null) {
                        scheduleDto
                            .setTriggerItemName(triggerItem.getName())
                            .setTriggerItemTypeName(InventoryTypeService.getHumanDisplayName(triggerItem));
                    }
                }

                // The offset is taken at the current instant, so it follows daylight saving
                // changes of the schedule's zone. Example: a zone two hours ahead gives 7200000.
                int offsetMs = TimeZone.getTimeZone(jobSchedule.resolveTimezone()).getOffset(DatetimeUtils.getCurrentDatetime().getMillis());
                scheduleDto.setTimezoneOffsetMs(offsetMs)
                    .setNextRunRelative(RenderingUtils.msRelative(jobSchedule.getNextRun(), context.getNow()));

                scheduleDtos.add(scheduleDto);
            }

            dto.setSchedules(scheduleDtos.toArray(new ScheduleDto[scheduleDtos.size()]));
            dto.setStatus(status);

            if (!context.isGroupMode()) {
                // Needs at least two run observations. More than seven uses the last seven.
                // Otherwise the first one is skipped, unless the run count is over seven. Example:
                // 10 observations give start 3 and 7 samples; 5 with run count 5 give start 1 and
                // 4 samples; 5 with run count 20 give start 0 and 5 samples.
                List<JobSummaryObservation> runList = job.getStatistics().getRunObservations();
                if (runList.size() >= 2) {
                    int averageDurationSum = 0;
                    final int runCount = job.getStatistics().getRunCount();
                    final int start = runList.size() > 7 ? (runList.size() - 7) : (runCount > 7 ? 0 : 1);
                    int sampleCount = runList.size() - start;
                    int listSize = runList.size();
                    for (int i = start; i < listSize; i++) {
                        final JobSummaryObservation obs = runList.get(i);
                        averageDurationSum += obs.getDuration();
                    }

                    // Integer division of the summed durations by the sample count.
                    dto.setAverageDurationMs(averageDurationSum / sampleCount).setAverageDurationSampleCount(sampleCount);
                }
            }

            // Highly SPECIALIZED per job type stuff comes here
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job.getHvType());

            // The integration records the job's transporters in the context before the
            // type-specific step, so callers can resolve them afterwards.
            integration.collectUsedTransporters(job, context, currentRun);

            long t1 = System.currentTimeMillis();

            // Backup jobs get repository data plus the integration's extra backup count, in that
            // order, because processExtraBackupInfo reads the map set by processBackupStorageInfo.
            // Backup copy gets repository data only, replication also gets the from-backup flag,
            // and site recovery adds nothing here.
            switch (job.getType()) {
                case BACKUP:
                    processBackupStorageInfo(context, dto, job);
                    processExtraBackupInfo(integration, dto, job);
                    break;
                case BACKUP_COPY:
                    processBackupStorageInfo(context, dto, job);
                    break;
                case REPLICATION:
                    dto.setFromBackup(jobService.isReplicationFromBackup(job));
                    integration.collect(job, dto, context);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // Tape recovery into a repository is summarized like a backup; any other tape
                    // recovery goes to the integration.
                    if (job.isRecoveryTapeBackupToRepository()) {
                        processBackupStorageInfo(context, dto, job);
                    } else {
                        integration.collect(job, dto, context);
                    }
                    break;
                case SITE_RECOVERY:
                    break;
                default:
                    integration.collect(job, dto, context);
                    break;
            }

            // Written after the switch, so these three values are the final ones whatever the
            // type-specific step set.
            dto.setTargetStorageType(targetStorageType);
            dto.setVmTemplateCount(sourceObjectCount.getVmTemplateCount());
            dto.setJobSameTypeCount(sameJobTypeCount);

            return dto;
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Checks that the specified VM supports Snapshot Backup and the user has enabled this option.
     *
     * @param jobExecution     The job execution.
     * @param vm               The VM.
     * @return True, when the Snapshot Backup is enabled, and the vm should support Snapshot Backup, otherwise false.
     */
    boolean isStorageSnapshotBackupMode(JobExecution jobExecution, VirtualMachine vm) {
        // False when either argument is null; true only for storage-snapshot executions on a VM
        // that is not a template.
        if ((jobExecution == null) || (vm == null)) {
            return false;
        }

        final boolean enabledBackupSnapshotMode = JobExecution.BACKUP_METHOD_MODE.STORAGE_SNAPSHOT.equals(jobExecution.getBackupMethodMode());

        return enabledBackupSnapshotMode
            && (!(vm.isVmTemplate()));
    }

    /**
     * Turns a run's action executions into DTOs with their item executions nested. When several
     * executions share an action uuid, only the first one in list order is kept.
     */
    private List<SiteRecoveryActionExecutionInfo> collectActionExecutions(JobExecution jobExecution)
        throws SiteRecoveryActionExecutionServiceException,
        SiteRecoveryActionItemExecutionServiceException {
        List<SiteRecoveryActionExecutionInfo> actionExecutions = new ArrayList<>();

        List<SiteRecoveryActionExecution> siteRecoveryActionExecutions = siteRecoveryActionExecutionService.getByJobExecution(jobExecution);
        HashSet<String> processUuids = new HashSet<>();
        for (SiteRecoveryActionExecution actionExecution : siteRecoveryActionExecutions) {
            final String actionUuid = actionExecution.getActionUuid();
            if (processUuids.contains(actionUuid)) {
                continue;
            }
            processUuids.add(actionUuid);

            SiteRecoveryActionExecutionInfo siteRecoveryActionExecutionInfo = new SiteRecoveryActionExecutionInfo()
                .setActionUuid(actionUuid)
                .setActionPosition(actionExecution.getActionPosition())
                .setActionType(DtoHelperService.convertTo(SiteRecoveryActionDto.TYPE.class, actionExecution.getActionType()))
                .setState(DtoHelperService.convertTo(SiteRecoveryActionExecutionInfo.STATE.class, actionExecution.getState()))
                .setProgress(actionExecution.getProgress())
                .setStarted(actionExecution.getStarted())
                .setFinished(actionExecution.getFinished());

            List<SiteRecoveryActionItemExecution> actionItemExecutions =
                siteRecoveryActionItemExecutionService.getBySiteRecoveryActionExecution(actionExecution);
            List<SiteRecoveryActionItemExecutionInfo> actionItemExecutionInfos = new ArrayList<>(actionItemExecutions.size());
            for (SiteRecoveryActionItemExecution actionItemExecution : actionItemExecutions) {
                SiteRecoveryActionItemExecutionInfo actionItemExecutionInfo = new SiteRecoveryActionItemExecutionInfo()
                    .setItemVid(actionItemExecution.getItemVid())
                    .setItemName(actionItemExecution.getItemName())
                    .setPosition(actionItemExecution.getPosition())
                    .setState(DtoHelperService.convertTo(SiteRecoveryActionItemExecutionInfo.STATE.class, actionItemExecution.getState()))
                    .setProgress(actionItemExecution.getProgress())
                    .setStarted(actionItemExecution.getStarted())
                    .setFinished(actionItemExecution.getFinished());

                actionItemExecutionInfos.add(actionItemExecutionInfo);
            }

            siteRecoveryActionExecutionInfo.setActionItemExecutions(actionItemExecutionInfos);
            actionExecutions.add(siteRecoveryActionExecutionInfo);
        }

        return actionExecutions;
    }

    /**
     * For each source object, adds capacity, allocated size and disk count from the marked
     * components info and records the current target storage in the context. For targets that are
     * backups, it counts backups per hypervisor type and those with a root disk. Example: two
     * objects backed up to type X, one with a root disk, give counts {X: 2} and root-disk {X: 1}.
     */
    private void processBackupStorageInfo(
        SummaryContext context,
        JobInfoDto dto,
        Job job) {
        int diskCount = 0;
        ApiConstants.HvType jobHvType = null;
        // LinkedHashMap keeps the types in the order they were first met.
        Map<ApiConstants.HvType, Integer> jobHvTypeBackupCount = new LinkedHashMap<>(3);
        Map<ApiConstants.HvType, Integer> jobHvTypeBackupHasRootDiskCount = new LinkedHashMap<>(3);

        List<SourceObjectFields> sourceObjectFields = jobSummaryDao.getSourceObjectFields(job);
        for (SourceObjectFields fields : sourceObjectFields) {
            String vid = fields.getVid();
            String sourceVid = fields.getSourceVid();
            String targetVid = fields.getTargetVid();
            String savepointVid = fields.getSavepointVid();
            String targetStorageCurrentVid = fields.getTargetStorageCurrentVid();

            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(vid, sourceVid, targetVid, savepointVid);
            dto.incSourcesSize(response.getCapacityInKb());
            dto.incSourcesAllocatedSize(response.getAllocatedInKb());
            diskCount += response.getDiskCount();

            context.accountStorage(targetStorageCurrentVid);

            // Only targets whose vid is a backup and still resolves are counted; other targets
            // still add their sizes above.
            if (InventoryTypeService.isBackup(targetVid)) {
                BackupObject bo = InventoryUtils.get(gr, targetVid);
                if (bo != null) {
                    ApiConstants.HvType hvType = DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType());
                    jobHvType = hvType;

                    Integer currentBackupCount = jobHvTypeBackupCount.get(hvType);
                    if (currentBackupCount == null) {
                        currentBackupCount = 0;
                    }
                    jobHvTypeBackupCount.put(hvType, currentBackupCount + 1);

                    if (bo.hasRootDisk()) {
                        Integer currentBackupHasRootDiskCount = jobHvTypeBackupHasRootDiskCount.get(hvType);
                        if (currentBackupHasRootDiskCount == null) {
                            currentBackupHasRootDiskCount = 0;
                        }
                        jobHvTypeBackupHasRootDiskCount.put(hvType, currentBackupHasRootDiskCount + 1);
                    }
                }
            }
        }

        // A tape backup copy whose backups are all one hypervisor type shows that type as the
        // job's type; with exactly one key, the last type seen is that key.
        if (job.getType() == Job.TYPE.BACKUP_COPY && job.getTargetStorageType() == Job.TARGET_STORAGE_TYPE.TAPE
            && jobHvTypeBackupCount.size() == 1) {
            dto.setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, jobHvType));
        }

        dto.setHvTypeBackupCount(jobHvTypeBackupCount)
            .setHvTypeBackupHasRootDiskCount(jobHvTypeBackupHasRootDiskCount)
            .setDiskCount(diskCount);
    }

    /**
     * Adds the integration's count of custom backups to the entry for the job's own hypervisor
     * type, changing the map in place. Example: {X: 2} plus 3 gives {X: 5}. It expects the map set
     * by processBackupStorageInfo to be present.
     */
    private void processExtraBackupInfo(JobSummaryIntegration integration, final JobInfoDto dto, Job job) throws JobSummaryServiceException {
        try {
            ApiConstants.HvType hvType = DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType());

            Integer extraBackupCount = integration.countCustomBackups(CollectionUtils.arl(job));
            Map<ApiConstants.HvType, Integer> hvTypeBackupCount = dto.getHvTypeBackupCount();

            Integer currentBackupCount = hvTypeBackupCount.get(hvType);
            currentBackupCount = currentBackupCount == null ? 0 : currentBackupCount;
            hvTypeBackupCount.put(hvType, currentBackupCount + extraBackupCount);

            dto.setHvTypeBackupCount(hvTypeBackupCount);
        } catch (JobSummaryServiceException e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Only STOPPED, FAILED and SUCCEEDED have their own values; every other state comes back as
     * RUNNING.
     */
    private JobInfoDto.STATE convertTerminalState(JobExecution.STATE state) {
        switch (state) {
            case STOPPED:
                return JobInfoDto.STATE.STOPPED;
            case FAILED:
                return JobInfoDto.STATE.FAILED;
            case SUCCEEDED:
                return JobInfoDto.STATE.OK;
        }

        return JobInfoDto.STATE.RUNNING;
    }


    /**
     * Builds one object row from its source object and its current-run and last-run steps. It adds
     * real-time RPO data, waiting details, backup type, source and target names and power states,
     * screenshot path, verification and flash boot states, and the source type from the job's
     * integration.
     */
    private JobObjectInfoDto createJobObjectDto(
        SourceObject sourceObject,
        JobExecutionStep crStep,
        JobExecutionStep lrStep,
        boolean hasEnabledSchedules,
        JobExecution currentRun
    ) {
        JobObjectInfoDto joDto = new JobObjectInfoDto().setVid(InventoryTypeService.toVid(sourceObject));

        Job job = sourceObject.getJob();
        if (job != null) {
            // Real-time replication rows show the object's RPO in seconds, -1 when none is set.
            // The step state comes from the current step, falling back to the last step.
            if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                JobObject jobObject = (JobObject) sourceObject;
                Integer rpoValue = jobObject.getRpo();
                joDto.setCrRpoValue(rpoValue == null ? -1L : rpoValue);
                joDto.setRpoType(ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE.SECOND);

                if (crStep != null && crStep.getState() != null) {
                    joDto.setJobExecutionStepState(crStep.getState().name());
                } else if (lrStep != null && lrStep.getState() != null) {
                    joDto.setJobExecutionStepState(lrStep.getState().name());
                }
            }
        }

        // With a current step, the row is part of the run when the run lists no source vids or
        // lists this object's vid. A failure to read the current action name is logged and the
        // name stays null.
        if (crStep != null) {
            String crActionName = null;
            boolean includedInJobRun = false;
            if (currentRun != null && job != null) {
                try {
                    crActionName = jobExecutionService.getCurrentActionName(job);
                } catch (Throwable t) {
                    alerter.error(t);
                }

                String[] sourceVids = currentRun.getSourceVids();
                if (sourceVids == null || Arrays.asList(sourceVids).contains(crStep.getSourceVid())) {
                    includedInJobRun = true;
                }
            }

            joDto
                .setCrState(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_STATE.class, crStep.getState()))
                .setCrProgress(crStep.getProgress())
                .setCrProcessedItem(crStep.getProcessedItem())
                .setCrNewProcessedItem(crStep.getNewProcessedItem())
                .setCrTransporterModes(DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE.class, crStep.getTransporterModes()))
                .setCrSpeed(crStep.getSpeed())
                .setCrDataTransferredUncompressed(crStep.getDataTransferredUncompressed())
                .setCrDuration(crStep.getDuration())
                .setCrTotalDuration(crStep.getTotalDuration())
                .setCrBandwidthLimit(crStep.getBandwidthLimit())
                .setCrNewProcessedItem(crStep.getNewProcessedItem())
                .setCrLogicalSteps(getLogicalStepsDtoList(crStep.getLogicalSteps()))
                .setCrActionName(crActionName)
                .setIncludedInJobRun(includedInJobRun);

            if (JobExecutionStep.STATE.WAITING == crStep.getState() && crStep.getWaitingReason() != null) {
                joDto.setWaitingReason(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_WAITING_REASON.class, crStep.getWaitingReason()));
                // Any reason except a busy drive names what is being waited for. A backup copy to
                // tape names the last cartridge of the target backup; a tape recovery names the
                // cartridge behind the waiting vid, or an empty name if it is gone.
                if (JobExecutionStep.WAITING_REASON.DRIVE_BUSY != crStep.getWaitingReason()) {
                    if (job.isBackupCopyToTape()) {
                        BackupObject targetBo = (sourceObject.getTargetVid() == null ? null :
                            (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid()));
                        if (targetBo != null) {
                            joDto.setWaitingForVid(crStep.getWaitingForVid());
                            joDto.setWaitingFor(tapeCartridgeService.getLastCartridgeByBo(targetBo).getName());
                        }
                    } else if (sourceObject.getJob().isRecoveryTapeBackup()) {
                        TapeCartridge waitingFor = InventoryUtils.get(gr, crStep.getWaitingForVid());
                        joDto.setWaitingForVid(crStep.getWaitingForVid());
                        joDto.setWaitingFor(waitingFor != null ? waitingFor.getName() : "");
                    }
                }
            }

            // Remaining time is the timeout minus the time waited, floored at 0. Example: timeout
            // 60000 ms after 45000 ms gives 15000; after 70000 ms it gives 0.
            if (crStep.getStartedWaiting() != null) {
                joDto.setRemainWaitingTime(
                    crStep.getWaitingTimeout() - (new DateTime().getMillis() - crStep.getStartedWaiting().getMillis()));
                if (joDto.getRemainWaitingTime() < 0) {
                    joDto.setRemainWaitingTime(0L);
                }
            }
        } else {
            // Without a current step the row shows SCHEDULED or DEMAND by whether the job has
            // enabled schedules, progress CommonConstants.PROGRESS_10000, and zero speed, data,
            // duration and bandwidth.
            joDto.setCrState(hasEnabledSchedules ? ApiConstants.JOB_OBJECT_STATE.SCHEDULED : ApiConstants.JOB_OBJECT_STATE.DEMAND)
                .setCrProgress(CommonConstants.PROGRESS_10000)
                .setCrDuration(0L)
                .setCrBandwidthLimit(0L)
                .setCrSpeed(0L)
                .setCrDataTransferredUncompressed(0L);
        }

        if (lrStep != null) {
            ApiConstants.BACKUP_TYPE lrBackupType = null;

            // Full or incremental is shown only for backup and backup-copy jobs that are
            // ORACLERMAN, target tape, or target a repository that is incremental with full
            // backups. A null full-backup flag on the step leaves the type null.
            if (Job.TYPE.BACKUP == job.getType() || Job.TYPE.BACKUP_COPY == job.getType()) {
                boolean hasBackupType = false;

                if (CommonConstants.HvType.ORACLERMAN == job.getHvType()) {
                    hasBackupType = true;
                } else if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
                    hasBackupType = true;
                } else {
                    BackupRepository backupRepository = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                    if (backupRepository != null && backupRepository.isIncrementalWithFullBackup()) {
                        hasBackupType = true;
                    }
                }

                if (hasBackupType) {
                    lrBackupType =
                        lrStep.getFullBackup() == null ? null
                            : (lrStep.getFullBackup() ? ApiConstants.BACKUP_TYPE.FULL : ApiConstants.BACKUP_TYPE.INCREMENTAL);
                }
            }

            joDto
                .setLrStepVid(InventoryTypeService.toVid(lrStep))
                .setLrState(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_STATE.class, lrStep.getState()))
                .setLrSpeed(lrStep.getSpeed())
                .setLrDataTransferredUncompressed(lrStep.getDataTransferredUncompressed())
                .setLrDuration(lrStep.getDuration())
                .setLrTotalDuration(lrStep.getTotalDuration())
                .setLrBackupType(lrBackupType)
                .setLrBandwidthLimit(lrStep.getBandwidthLimit())
                .setLrTransporterModes(DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE.class, lrStep.getTransporterModes()))
                .setLrLogicalSteps(getLogicalStepsDtoList(lrStep.getLogicalSteps()));
        } else {
            joDto.setLrState(null);
        }

        // A source that no longer resolves is shown by its vid with power state UNKNOWN.
        Identifiable jobSourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (jobSourceItem == null) {
            // Handling here non-existing entities
            joDto.setSourceName(sourceObject.getSourceVid()).setSourcePowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN);
        } else {
            if (jobSourceItem instanceof VmSummaryProvider) {
                VmSummaryProvider.POWER_STATE powerState = ((VmSummaryProvider) jobSourceItem).getPowerState();
                joDto.setSourcePowerState(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_POWER_STATE.class, powerState));
            }
            joDto.setSourceName(jobSourceItem.getName()).setSourceSubType(InventoryTypeService.getSubType(jobSourceItem));
        }

        joDto.setSourceVid(sourceObject.getSourceVid()).setTargetVid(sourceObject.getTargetVid());

        Identifiable jobTargetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        // A missing target shows the stored target name or, failing that, a name generated from
        // the job type, naming type and source name.
        if (jobTargetItem == null) {
            String targetName = sourceObject.getTargetName();
            if (targetName == null) {
                targetName = jobOperationUtilityService.createTargetObjectName(
                    job.getType(),
                    job.getJobOptions().getNamingType(),
                    jobSourceItem == null ? "" : jobSourceItem.getName(),
                    sourceObject.getTargetName()
                );
            }
            joDto.setTargetName(targetName);
        } else {
            joDto.setTargetName(jobTargetItem.getName()).setTargetSubType(InventoryTypeService.getSubType(jobTargetItem));

            if (jobTargetItem instanceof VmSummaryProvider) {
                VmSummaryProvider.POWER_STATE powerState = ((VmSummaryProvider) jobTargetItem).getPowerState();
                joDto.setTargetPowerState(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_POWER_STATE.class, powerState));
            }

            // For tape jobs a failed savepoint check is logged and the flag is left unset.
            if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
                try {
                    joDto.setHasCompletedSavepoint(tapeBackupService.hasCompleteSavepoint((BackupObject) jobTargetItem));
                } catch (TapeBackupServiceException e) {
                    alerter.error(e);
                }
            }
        }

        String screenshotName = lrStep == null ? null : lrStep.getVerificationScreenshotName();
        joDto.setScreenshotName(screenshotName);

        // A path is built only for a non-empty name; the tenant id comes from the remote tenant on
        // remote requests and from the local tenant otherwise.
        if (!StringUtils.isEmpty(screenshotName)) {
            final String tid =
                DownloadUtils.isRequestFromRemoteMsp() ? DownloadUtils.getRemoteTenantUuid() : MultitenancyInfoService.getTenantIdentifier();
            final String screenshotPath = CommonUtils.userdataToWebPath2(tid, "screenshot-data", joDto.getScreenshotName());
            joDto.setScreenshotPath(screenshotPath);
        }

        // Without a last step, verification shows WAITING; the same default applies to flash boot
        // when runtime info is missing.
        joDto.setVerificationState(lrStep == null
            ? ApiConstants.VM_VERIFICATION_STATE.WAITING
            : DtoHelperService.convertTo(ApiConstants.VM_VERIFICATION_STATE.class, lrStep.getVerificationState()));

        JobObjectRuntimeInfo jobObjectRuntimeInfo = sourceObject.getJobObjectRuntimeInfo();
        joDto.setFlashBootState(
            jobObjectRuntimeInfo == null
                ? ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE.WAITING
                : DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE.class, jobObjectRuntimeInfo.getStatus())
        );

        CommonConstants.HvType hvType = sourceObject.getJob().getHvType();
        JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);

        joDto.setSourceType(integration.getSourceType(sourceObject));

        joDto.setLastFullFailed(jobExecutionStepService.checkLastFullFailed(job, sourceObject.getSourceVid()));

        return joDto;
    }

    /**
     * Merges the three id sets into one DTO per id with usage flags. Id 0 stands for an automatic
     * choice in the source and target sets and gets an entry with only isAuto set. Ids that no
     * longer resolve are dropped. Example: source {0, 5}, target {5, 7}, proxy {7} give 0 auto, 5
     * source and target, 7 target and proxy.
     */
    private Collection<TransporterInfoDto> resolveTransporters(Set<Long> usedSourceTransporterIds,
        Set<Long> usedTargetTransporterIds, Set<Long> usedProxyTransporterIds) {

        Map<Long, TransporterInfoDto> transporterDtos = new HashMap<>(4);

        for (Long id : usedSourceTransporterIds) {
            TransporterInfoDto dto = null;

            if (id == 0L) {
                dto = new TransporterInfoDto().setIsAuto(true);
            } else {
                TransporterHost th = gr.get(TransporterHost.class, id);
                if (th != null) {
                    dto = wrapTransporter(th);
                    dto.setUsedAsSource(true);
                }
            }

            if (dto != null) {
                transporterDtos.put(id, dto);
            }
        }

        for (Long id : usedTargetTransporterIds) {
            TransporterInfoDto dto = transporterDtos.get(id);

            // An id already added by the source loop only gains the target flag, so one DTO stands
            // for a host with both roles.
            if (dto != null) {
                dto.setUsedAsTarget(true);
            } else {
                if (id == 0L) {
                    dto = new TransporterInfoDto().setIsAuto(true);
                } else {
                    TransporterHost th = gr.get(TransporterHost.class, id);
                    if (th != null) {
                        dto = wrapTransporter(th);
                        dto.setUsedAsTarget(true);
                    }
                }

                if (dto != null) {
                    transporterDtos.put(id, dto);
                }
            }
        }

        for (Long id : usedProxyTransporterIds) {
            TransporterInfoDto dto = transporterDtos.get(id);

            if (dto != null) {
                dto.setUsedAsProxy(true);
            } else {
                TransporterHost th = gr.get(TransporterHost.class, id);
                if (th != null) {
                    dto = wrapTransporter(th);
                    dto.setUsedAsProxy(true);
                }

                if (dto != null) {
                    transporterDtos.put(id, dto);
                }
            }
        }

        // Values of a HashMap, so the order of transporters is unspecified.
        return transporterDtos.values();
    }

    private TransporterInfoDto wrapTransporter(TransporterHost th) {
        // Current load falls back to 0 when the load statistics response is not valid.
        TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
        return new TransporterInfoDto()
            .setVid(InventoryTypeService.toVid(th))
            .setName(th.getName())
            .setIsAuto(false)
            .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState()))
            .setMaxLoadFactor(th.getLoadFactor())
            .setCurrentTotalLoad(response.isValid() ? response.getCurrentLoad() : 0);
    }

    /**
     * Vids that no longer resolve to a storage are left out; a storage without capacity is marked
     * as infinite in size.
     */
    private Collection<StorageInfoDto> resolveStorage(Set<String> usedStorageVids) {
        List<StorageInfoDto> storageDtos = new ArrayList<>(usedStorageVids.size());

        for (String storageVid : usedStorageVids) {
            Storage storage = InventoryUtils.get(gr, storageVid);
            if (storage != null) {
                StorageInfoDto dto = new StorageInfoDto()
                    .setVid(storageVid)
                    .setName(storage.getName())
                    .setFree(storage.getFreeSpace())
                    .setSize(storage.getCapacity())
                    .setInfiniteSize(!storage.hasCapacity())
                    .setUsed(storage.getAllocated())
                    .setOnline(storage.isOnline())
                    .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, storage.getState()))
                    .setType(storage.getTypeName())
                    .setLocation(storage.getLocationName());

                storageDtos.add(dto);
            }
        }

        return storageDtos;
    }

    /**
     * For each group id in the map, walks up the parent chain and adds that group's jobs when
     * targetGroup appears among its ancestors. The group itself is not tested, only its parents.
     * Example: chain G3 to G2 to G1 with target G1 adds G3's and G2's jobs but not G1's. Jobs
     * without a group are skipped.
     */
    private void collectJobs(Group targetGroup, Map<Long, List<JobInfoDto>> groupToJobs, List<JobInfoDto> childJobs) {
        for (Long groupId : groupToJobs.keySet()) {
            if (groupId == null) {
                continue;
            }

            Group group = gr.get(Group.class, groupId);
            boolean isGroupUnderTarget = (group.getGroup() == null && targetGroup == null);
            if (targetGroup != null) {
                Group parent = group.getGroup();
                Set<Long> checkedGroups = new HashSet<>(5);

                for (; parent != null; parent = parent.getGroup()) {
                    if (parent.getId().equals(targetGroup.getId())) {
                        isGroupUnderTarget = true;
                        break;
                    }

                    // Stops when the next parent was already visited, so a cycle in the parent
                    // links cannot loop forever.
                    checkedGroups.add(parent.getId());
                    if (parent.getGroup() != null && checkedGroups.contains(parent.getGroup().getId())) {
                        break;
                    }
                }
            }

            if (isGroupUnderTarget) {
                childJobs.addAll(groupToJobs.get(group.getId()));
            }
        }
    }

    /**
     * Element 0 is treated as the newest execution. If it is terminal it becomes the last run with
     * no current run. Otherwise it is the current run, unless just created, and the second
     * element, if there is one, is the last run. An empty list gives two nulls.
     */
    private Pair<JobExecution, JobExecution> getTwoLastExecutions(Job job) throws JobExecutionServiceException {
        List<JobExecution> jobExecutions = jobExecutionService.getTwoLastExecutions(job);

        JobExecution lastRun = null;
        JobExecution currentRun = null;

        if (!jobExecutions.isEmpty()) {
            JobExecution current = jobExecutions.get(0);
            boolean isCurrentTerminal = JobExecution.STATE.isTerminal(current.getState());
            boolean isCurrentJustCreated = JobExecution.STATE.isJustCreated(current.getState());

            if (isCurrentTerminal) {
                currentRun = null;
                lastRun = current;
            } else {
                currentRun = isCurrentJustCreated ? null : current;
                lastRun = jobExecutions.size() == 2 ? jobExecutions.get(1) : null;
            }
        }

        return new ImmutablePair(currentRun, lastRun);
    }

    /**
     * Null or empty lists come back unchanged, as does the full list when the authentication is
     * not a UserAuthenticationToken; otherwise only jobs whose type that user may view are kept.
     */
    private List<Job> filterJobsByPermissions(List<Job> jobs) {
        if (CollectionUtils.isNullOrEmpty(jobs)) {
            return jobs;
        }

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (!(authentication instanceof UserAuthenticationToken)) {
            return jobs;
        }

        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;

        return jobs.stream().filter(j -> JobSecurityCheckService.hasView(auth, j.getType())).collect(Collectors.toList());
    }

    /**
     * Walks repositories, then each repository's backup objects, then each object's savepoints
     * through nested callbacks. Savepoints whose expiration is before now are skipped unless
     * expired ones are requested. Repositories and objects are listed even when none of their
     * savepoints remain.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListSavepointsResponse listSavepoints(ListSavepointsRequest request)
        throws JobSummaryServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            boolean includeExpiredSavepoints = request.isIncludeExpiredSavepoints();

            ListSavepointsResponse response = new ListSavepointsResponse()
                .setBackupRepositories(new ArrayList<>());
            backupService.getAvailableRepositories(repositoryItem -> {
                BackupRepository backupRepository = repositoryItem;
                ListSavepointsResponse.BackupRepositoryInfo backupRepositoryInfo = new ListSavepointsResponse.BackupRepositoryInfo()
                    .setId(backupRepository.getId())
                    .setVid(InventoryTypeService.toVid(backupRepository))
                    .setName(backupRepository.getName())
                    .setBackupObjects(new ArrayList<>(256));
                response.getBackupRepositories().add(backupRepositoryInfo);

                try {
                    backupService.getByRepository(backupRepository, objectItem -> {
                        BackupObject backupObject = objectItem;
                        ListSavepointsResponse.BackupObjectInfo backupObjectInfo = new ListSavepointsResponse.BackupObjectInfo()
                            .setId(backupObject.getId())
                            .setVid(InventoryTypeService.toVid(backupObject))
                            .setName(backupObject.getName())
                            .setSavepoints(new ArrayList<>());
                        backupRepositoryInfo.getBackupObjects().add(backupObjectInfo);

                        try {
                            backupService.getByBackupObject(backupObject, savepointItem -> {
                                Savepoint savepoint = savepointItem;

                                if (!includeExpiredSavepoints) {
                                    DateTime expirationDate = savepoint.getExpirationDate();
                                    if (expirationDate != null && expirationDate.isBefore(now)) {
                                        return;
                                    }
                                }

                                ListSavepointsResponse.SavepointInfo savepointInfo = new ListSavepointsResponse.SavepointInfo()
                                    .setId(savepoint.getId())
                                    .setVid(InventoryTypeService.toVid(savepoint))
                                    .setName(savepoint.getName())
                                    .setUuid(savepoint.getUuid())
                                    .setAdded(savepoint.getCreated() == null ? null : String.valueOf(savepoint.getCreated()))
                                    .setExpired(savepoint.getExpirationDate() == null ? null : String.valueOf(savepoint.getExpirationDate()))
                                    .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, savepoint.getType()))
                                    .setConsumed(savepoint.getConsumed())
                                    .setChecked(savepoint.getChecked() == null ? null : String.valueOf(savepoint.getChecked()))
                                    .setCheckState(
                                        DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, savepoint.getCheckState()));
                                backupObjectInfo.getSavepoints().add(savepointInfo);
                            });
                        } catch (BackupServiceException e) {
                            // Callbacks cannot throw checked exceptions, so BackupServiceException
                            // is wrapped in RuntimeException; the outer catch then wraps it again
                            // as JobSummaryServiceException.
                            throw new RuntimeException(e);
                        }
                    });
                } catch (BackupServiceException e) {
                    throw new RuntimeException(e);
                }
            });

            return response;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Collects savepoint info for every job; exceptions are not wrapped, so an unsupported source
     * or target from collectSavepointInfo reaches the caller as FeatureNotSupportedException.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListJobSavepointsResponse listJobSavepoints() {
        List<ListJobSavepointsResponse.JobInfo> jobInfoList = new ArrayList<>();
        gr.iterateAll(Job.class, item -> collectSavepointInfo(item, jobInfoList));
        return new ListJobSavepointsResponse(jobInfoList);
    }

    /**
     * Adds one entry per job, with one object entry per source that still resolves. A missing
     * target gives an empty savepoint list. A target without savepoints support, or a source that
     * is neither a backup nor hypervisor-aware, throws FeatureNotSupportedException.
     */
    private void collectSavepointInfo(Job job, List<ListJobSavepointsResponse.JobInfo> jobInfoList) {
        List<ListJobSavepointsResponse.JobObjectInfo> jobObjectInfoList = new ArrayList<>();

        List<JobObject> jobObjects = job.getObjects();
        if (jobObjects != null) {
            for (JobObject jobObject : jobObjects) {
                Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());
                if (sourceItem == null) {
                    continue;
                }

                Identifiable target = InventoryUtils.get(gr, jobObject.getTargetVid());
                List<ListJobSavepointsResponse.SavepointInfo> savepointInfoList;

                if (target == null) {
                    savepointInfoList = Collections.emptyList();
                } else {
                    if (!(target instanceof HasSavepoints)) {
                        throw new FeatureNotSupportedException("unsupported target item: " + jobObject.getTargetVid());
                    }

                    // A failed savepoint lookup is logged and the list stays null, which gives an
                    // empty savepoint list below.
                    List<ShortSavepointInfo> shortSavepointInfoList = null;
                    try {
                        shortSavepointInfoList = savepointService.getBasicSavepointInfo(InventoryTypeService.toVid(target));
                    } catch (SavepointServiceException e) {
                        alerter.error(e);
                    }

                    if (shortSavepointInfoList != null) {
                        savepointInfoList = new ArrayList<>(shortSavepointInfoList.size());
                        for (ShortSavepointInfo info : shortSavepointInfoList) {
                            savepointInfoList.add(new ListJobSavepointsResponse.SavepointInfo(
                                info.getVid(), info.getUuid(), info.getName(), String.valueOf(info.getHwVersion()),
                                info.getHwUuid(), info.getCreated().toString()));
                        }
                    } else {
                        savepointInfoList = Collections.emptyList();
                    }
                }

                ListJobSavepointsResponse.JobObjectInfo jobObjectInfo;
                // For a backup source, the hardware uuid of its latest savepoint is added, or null
                // when the lookup fails or finds none; hypervisor-aware sources are built by their
                // integration.
                if (sourceItem instanceof BackupObject) {
                    Savepoint latestSp = null;
                    try {
                        latestSp = savepointService.getLatestSavepoint(InventoryTypeService.toVid(sourceItem));
                    } catch (SavepointServiceException e) {
                        alerter.error(e);
                    }

                    jobObjectInfo = new ListJobSavepointsResponse.JobObjectInfo(jobObject.getSourceVid(),
                        sourceItem.getName(),
                        latestSp == null ? null : latestSp.getHwUuid(),
                        ((BackupObject) sourceItem).getUuid()
                    );
                } else if (sourceItem instanceof HypervisorTypeAware) {
                    CommonConstants.HvType hvType = ((HypervisorTypeAware) sourceItem).getHvType();
                    JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(hvType);
                    jobObjectInfo = integration.collectJobObjectInfo(sourceItem);
                } else {
                    throw new FeatureNotSupportedException("unsupported source item: " + jobObject.getSourceVid());
                }

                jobObjectInfo.setSavepointList(savepointInfoList);
                jobObjectInfoList.add(jobObjectInfo);
            }
        }

        ListJobSavepointsResponse.JobInfo jobInfo = new ListJobSavepointsResponse.JobInfo(
            job.getId(), job.getName(),
            DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()),
            DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType()),
            jobObjectInfoList
        );
        jobInfoList.add(jobInfo);
    }

    public GetProcessedVmsResponse getProcessedVms(GetProcessedVmsRequest request) {
        return getProcessedVmsOperation.run(request);
    }

    /**
     * Never returns null: a null or empty input gives an empty list. A running step's duration
     * runs up to now, a finished one up to its finish time, and no duration is set when either end
     * is missing.
     */
    private List<LogicalStepDto> getLogicalStepsDtoList(List<LogicalStep> logicalSteps) {
        List<LogicalStepDto> logicalStepDtoList = new ArrayList<>();

        if (CollectionUtils.isNullOrEmpty(logicalSteps)) {
            return logicalStepDtoList;
        }

        for (LogicalStep logicalStep : logicalSteps) {
            LogicalStepDto logicalStepDto = new LogicalStepDto()
                .setId(logicalStep.getId())
                .setStep(DtoHelperService.convertTo(LogicalStepDto.STEP.class, logicalStep.getStep()))
                .setState(DtoHelperService.convertTo(LogicalStepDto.STATE.class, logicalStep.getState()))
                .setProcessedItem(logicalStep.getProcessedItem())
                .setNewProcessedItem(logicalStep.getNewProcessedItem())
                .setStarted(logicalStep.getStarted())
                .setFinished(logicalStep.getFinished());

            DateTime startedTime = logicalStep.getStarted();
            DateTime finishTime = logicalStep.isRunning() ? DateTime.now() : logicalStep.getFinished();

            if (startedTime != null && finishTime != null) {
                logicalStepDto.setDuration(getDuration(startedTime, finishTime));
            }

            logicalStepDtoList.add(logicalStepDto);
        }

        return logicalStepDtoList;
    }

    /**
     * Clamps to zero when the finish is before the start, since an Interval cannot have its end
     * before its start. Example: start T+5s and finish T gives 0.
     */
    private long getDuration(DateTime startedTime, DateTime finishTime) {
        if(finishTime.isBefore(startedTime)) {
            return 0L;
        }
        return new Interval(startedTime, finishTime).toDurationMillis();
    }

    /**
     * Splits the window ending at endTime into days of one-day buckets and returns per bucket the
     * lowest speed seen for each job. Rows are fetched once for the whole window and filtered in
     * memory. days 0 gives an empty list.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobSpeedStatisticDto> getJobSpeedInSpecificRangeDay(int days, DateTime endTime) throws JobSummaryServiceException {
        try {
            List<JobSpeedStatisticDto> responseList = new ArrayList<>();
            // The window starts one second after endTime minus days. Example: days 2 and endTime T
            // give buckets [T-2d+1s, T-1d+1s) and [T-1d+1s, T+1s), labelled T-1d and T.
            DateTime startTime = endTime.plusDays(-days).plusSeconds(1);

            List<JobSpeedInfoDto> tempList = jobSummaryDao.getJobsSpeedInfo(startTime, endTime);

            for (int i = 0; i < days; i++) {
                final DateTime start = startTime;
                final DateTime end = startTime.plusDays(1);

                // Start is inclusive and end exclusive, so each row falls into at most one bucket.
                List<JobSpeedInfoDto> collect = tempList.stream().filter(temp -> temp.getDate().compareTo(start) >= 0 && temp.getDate().compareTo(end) < 0).collect(Collectors.toList());

                List<JobSpeedInfoDto> checkingList = new ArrayList<>();

                // The first row of a job in the bucket copies its name, id and speed; later rows
                // replace the speed only when lower. Example: speeds 50, 30 and 40 give 30.
                for (JobSpeedInfoDto dto : collect) {
                    JobSpeedInfoDto speedInfo = checkingList.stream().filter(temp -> temp.getJobId().equals(dto.getJobId())).findAny().orElse(null);

                    if (speedInfo == null) {
                        speedInfo = new JobSpeedInfoDto();
                        speedInfo.setJobName(dto.getJobName());
                        speedInfo.setJobId(dto.getJobId());
                        speedInfo.setSpeed(dto.getSpeed());
                        checkingList.add(speedInfo);
                    } else {
                        if (dto.getSpeed() < speedInfo.getSpeed()) {
                            final JobSpeedInfoDto finalInfo = dto;
                            checkingList.stream().
                                filter(temp -> temp.getJobId().equals(finalInfo.getJobId())).
                                forEach(temp -> temp.setSpeed(finalInfo.getSpeed()));
                        }
                    }
                }

                // Each bucket is labelled one second before its end.
                JobSpeedStatisticDto response = new JobSpeedStatisticDto(end.minusSeconds(1), checkingList);
                responseList.add(response);

                startTime = end;
            }

            return responseList;

        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Counts jobs with the same hypervisor type and job type as this one, including the job
     * itself. Any failure is logged and the count is 0.
     */
    private int getTotalJobSameType(Job job) {
        int sameJobTypeCount = 0;

        try {
            DataFilter filter = DataFilter.createSortedBy(JobFilter.NAME);

            DataFilterCriterion criterion = DataFilterCriterion.create(JobFilter.HV_TYPE.toString(), DataFilterCriterion.TYPE.EQ)
                .setValue(String.valueOf(job.getHvType()));

            DataFilterCriterion criterion1 = DataFilterCriterion.create(JobFilter.TYPE.toString(), DataFilterCriterion.TYPE.EQ)
                .setValue(String.valueOf(job.getType()));

            ArrayList<DataFilterCriterion> criteria = new ArrayList<>();
            criteria.add(criterion);
            criteria.add(criterion1);

            filter.setCriteria(criteria);

            sameJobTypeCount = gr.getInstanceCount(Job.class, FilterUtils.convertCriteria(JobFilter.class, filter));
        } catch (Throwable t) {
            alerter.error(t);
        }

        return sameJobTypeCount;
    }

    /**
     * Enriches the paged job list: running jobs whose type and hypervisor support live speed get
     * the current speed. A failure for one job is ignored so that the rest of the list is still
     * returned.
     */
    @Transactional(readOnly = true)
    public GetJobListResponse getListJobs(GetJobListRequest request) throws JobSummaryServiceException {
        try {
            GetJobListResponse response = jobSummaryDao.getJobsByCriteria(request);

            for (JobBasicInfoDto dto : response.getData()) {
                if (JobBasicInfoDto.JOB_STATUS.RUNNING.equals(dto.getJobStatus()) && isJobSpeedSupported(dto.getJobType(), dto.getHvType())) {
                    try {
                        dto.setLastRunSpeed(getCurrentSpeedByJobId(dto.getId()));
                    } catch (Throwable ignored) {}
                }
            }

            return response;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    private boolean isJobSpeedSupported(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        // The API hypervisor type is converted back to the internal one to key the integration
        // lookup.
        JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class)
            .get(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        // Site recovery never gets a live speed. Replication gets one only when
        // supportsJobSpeedForReplicationJob() returns true. All other types always do.
        return !ApiConstants.JOB_TYPE.SITE_RECOVERY.equals(jobType) &&
            (!ApiConstants.JOB_TYPE.REPLICATION.equals(jobType) || integration.supportsJobSpeedForReplicationJob());
    }

    /**
     * Returns the average speed of the latest live report, or null when there are no live
     * statistics, no copy in progress or no reports yet.
     */
    public Long getCurrentSpeedByJobId(Long jobId) throws JobSummaryServiceException {
        try {
            Long jobSpeed = null;
            Job job = gr.get(Job.class, jobId);

            LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
            if(jobRunStatistics != null && jobRunStatistics.isDataCopyInProgress()) {
                List<JobDataCopyReport> jobLiveDataCopyReports = jobRunStatistics.getJobLiveDataCopyReports();
                if(!jobLiveDataCopyReports.isEmpty()) {
                    JobDataCopyReport jobDataCopyReport = jobLiveDataCopyReports.get(jobLiveDataCopyReports.size() - 1);
                    jobSpeed = jobDataCopyReport.getAverageSpeed();
                }
            }
            return jobSpeed;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Delegates rendering to RenderJobExecutionRetentionPolicyOperation with the execution and
     * options unchanged.
     */
    public String renderRetentionPolicy(JobExecution jobExecution, JobOptions jobOptions) {
        return renderJobExecutionRetentionPolicyOperation.run(jobExecution, jobOptions);
    }
}
