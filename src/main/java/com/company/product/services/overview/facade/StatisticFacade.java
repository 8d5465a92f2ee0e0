/*
 * Serves the overview dashboard's statistics as remote API methods, each guarded by a `@Secured`
 * permission. Each method queries one or more domain services and maps the results into response
 * DTOs through the private converters near the end. Issue counts come from
 * `eventDataMiningService.getCountBySource`, whose rows are summed per event source. The three
 * date-range methods turn the client's UTC offset into a zone and convert the end date into it
 * before querying. Inside their `try` blocks, failures are wrapped in
 * `StatisticManagementException`.
 */
package com.company.product.services.overview.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoriesStatisticDto;
import com.company.product.api.services.calendar.CalendarManagementException;
import com.company.product.api.services.inventory.dto.InventoryStatisticDto;
import com.company.product.api.services.overview.StatisticManagement;
import com.company.product.api.services.overview.StatisticManagementException;
import com.company.product.api.services.overview.dto.AgendaActivityStatisticResponse;
import com.company.product.api.services.overview.dto.BackupSizeStatisticResponse;
import com.company.product.api.services.overview.dto.CalendarActivityDto;
import com.company.product.api.services.overview.dto.DailyBackupSizeBasicInfoDto;
import com.company.product.api.services.overview.dto.DailyJobSpeedInfoDto;
import com.company.product.api.services.overview.dto.DailyJobSpeedStatisticDto;
import com.company.product.api.services.overview.dto.DailyJobsExecutionStatusDto;
import com.company.product.api.services.overview.dto.InstancesAndIssuesDto;
import com.company.product.api.services.overview.dto.JobSpeedStatisticResponse;
import com.company.product.api.services.overview.dto.JobsStatusStatisticResponse;
import com.company.product.api.services.overview.dto.RepoStatusBasicInfoDto;
import com.company.product.api.services.overview.dto.RepositorySummaryResponse;
import com.company.product.api.services.overview.dto.StorageStatisticBasicInfoDto;
import com.company.product.api.services.overview.dto.SummaryStatisticResponse;
import com.company.product.api.services.overview.dto.TaskStatisticBasicInfoDto;
import com.company.product.api.services.overview.dto.TransporterStatusBasicInfoDto;
import com.company.product.api.services.tape.tapeStatistic.dto.TapeSummaryStatisticResponse;
import com.company.product.api.services.transporter.dto.TransporterSummaryResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.call.GetBackupSizeResponse;
import com.company.product.services.backup.object.dto.BackupSizeInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.call.GetRepositoryStatusStatisticResponse;
import com.company.product.services.backup.repository.call.GetStorageStatisticResponse;
import com.company.product.services.backup.repository.dto.RepositoryStatusDto;
import com.company.product.services.backup.repository.dto.StorageStatisticDto;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.facade.InventoryMiningService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.call.JobSpeedStatisticDto;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.tape.backup.mining.TapeBackupDataMiningService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.mining.TapeCartridgeDataMiningService;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.GetTransporterStatusResponse;
import com.company.product.services.transporter.core.dto.TransporterStatusDto;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.call.TransporterLoadStatisticResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.instrumentation.RunOneAtATime;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Implements `StatisticManagement`. Every field is final and set only by the constructor, so calls
 * share no mutable state beyond the injected services.
 */
@Service
@RemotingApiAction(StatisticManagement.class)
public class StatisticFacade implements StatisticManagement {

    private final GenericResolver gr;
    private final JobService jobService;
    private final TransporterService transporterService;
    private final BackupRepositoryService repositoryService;
    private final BackupObjectService backupObjectService;
    private final MonitoringService monitoringService;
    private final TransporterLoadManagerService transporterLoadManagerService;
    private final JobSummaryService jobSummaryService;
    /**
     * Locates the registered `CalendarServiceIntegration` implementations for the agenda methods.
     * The loop variables named `integration` further down shadow this field inside their loops.
     */
    private final IntegrationLocatorService integration;
    private final ActivityService activityService;
    private final JobExecutionService jobExecutionService;
    /**
     * `getCountBySource` returns rows with the source ordinal as an `Integer` at index 0 and a
     * `Long` count at index 1. Every cast in this class relies on that shape; any other boxed type
     * would throw `ClassCastException`, which is then wrapped.
     */
    private final EventDataMiningService eventDataMiningService;
    private final TapeCartridgeDataMiningService tapeCartridgeDataMiningService;
    private final TapeBackupDataMiningService tapeBackupDataMiningService;
    private final InventoryMiningService inventoryMiningService;

    /**
     * Builds the dashboard summary from a single unfiltered event-count query, split by source.
     * Each section is filled only when the caller also holds that section's own permission.
     * Without it, the section gets a freshly constructed `InstancesAndIssuesDto` with nothing set,
     * or 0.
     */
    @RemotingApiMethod
    @Override
    @Secured({"PERMISSION_ACCESS_OVERVIEW"})
    public SummaryStatisticResponse getSummaryStatistic() throws StatisticManagementException {
        try {
            // No source filter is given, so rows for every event source come back, not only those
            // split out below.
            final List<Object[]> countBySource = eventDataMiningService.getCountBySource();

            // Sums every row regardless of source and regardless of the caller's permissions. For
            // rows `{JOB_EXECUTION,3}`, `{JOB,2}`, `{TRANSPORTER,1}`, `{MONITORING,4}`, the total
            // is 10, while job issues are 5, transporter 1, repository 0 and monitoring 4.
            final long totalIssues = countBySource.stream()
                    .mapToLong(x -> (Long) x[1])
                    .sum();

            // Job issues merge two sources, job-execution events and job events. The `(Integer) ==
            // int` comparison unboxes, so it compares numbers rather than references.
            final long jobIssues = countBySource.stream()
                    .filter(o -> (Integer) o[0] == EventConstants.SOURCE.JOB_EXECUTION.ordinal() ||
                                 (Integer) o[0] == EventConstants.SOURCE.JOB.ordinal())
                    .mapToLong(x -> (Long) x[1])
                    .sum();
            final long failedTransporterCount = countBySource.stream()
                    .filter(o -> (Integer) o[0] == EventConstants.SOURCE.TRANSPORTER.ordinal())
                    .mapToLong(x -> (Long) x[1])
                    .sum();
            // Events from the `BACKUP` source are reported as repository issues.
            final long failedRepositoryCount = countBySource.stream()
                    .filter(o -> (Integer) o[0] == EventConstants.SOURCE.BACKUP.ordinal())
                    .mapToLong(x -> (Long) x[1])
                    .sum();

            final long failedMonitoringCount = countBySource.stream()
                    .filter(o -> (Integer) o[0] == EventConstants.SOURCE.MONITORING.ordinal())
                    .mapToLong(x -> (Long) x[1])
                    .sum();

            // A missing permission yields an empty section rather than an error. Only
            // `PERMISSION_ACCESS_OVERVIEW` is enforced on the method itself.
            final InstancesAndIssuesDto job = AuthenticationInfoService.hasPermission("PERMISSION_ACCESS_JOB") ?
                    toDto(jobService.getJobTotal(), jobIssues) : new InstancesAndIssuesDto();
            final InstancesAndIssuesDto transporter = AuthenticationInfoService.hasPermission("PERMISSION_VIEW_TRANSPORTERS") ?
                    toDto(transporterService.getDeployedTransporters(), failedTransporterCount) : new InstancesAndIssuesDto();
            final InstancesAndIssuesDto repo = AuthenticationInfoService.hasPermission("PERMISSION_VIEW_REPOSITORIES") ?
                    toDto(repositoryService.getCreatedRepositories().size(), failedRepositoryCount) : new InstancesAndIssuesDto();
            // Only monitoring items of the `VMWARE` hypervisor type are counted. The permission is
            // checked here and again on the next line, so the two stay consistent.
            final int runningMonitoringCount = AuthenticationInfoService.hasPermission("PERMISSION_VIEW_MONITORING") ? monitoringService.getMonitoringItemCount(CommonConstants.HvType.VMWARE) : 0;
            final InstancesAndIssuesDto monitoring = AuthenticationInfoService.hasPermission("PERMISSION_VIEW_MONITORING") ?
                    toDto(runningMonitoringCount, failedMonitoringCount) : new InstancesAndIssuesDto();
            // Counts running activities, or 0 without the activity permission; this value is not
            // wrapped in an `InstancesAndIssuesDto`.
            final int runningActivityCount = AuthenticationInfoService.hasPermission("PERMISSION_VIEW_ACTIVITY") ? activityService.countActivitiesRunning() : 0;
            return new SummaryStatisticResponse()
                    .setTotalIssues(totalIssues)
                    .setJob(job)
                    .setTransporter(transporter)
                    .setRepository(repo)
                    .setMonitoring(monitoring)
                    .setActivitiesCount(runningActivityCount);
        } catch (Throwable t) {
            // `Throwable` is caught, so errors as well as exceptions reach the client as
            // `StatisticManagementException`.
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Returns the storage totals summed across repositories. The repository's capacity is exposed
     * as `size` by `toStorageDto`.
     */
    @RemotingApiMethod
    @Override
    @Secured({"PERMISSION_VIEW_REPOSITORIES"})
    public StorageStatisticBasicInfoDto getStorageStatistic() throws StatisticManagementException {
        try {
            GetStorageStatisticResponse dto = repositoryService.getSumStorageValues();
            return toStorageDto(dto.getStorageStatisticDto());
        } catch (Exception e) {
            throw new StatisticManagementException(e);
        }
    }

    /**
     * Reports the running and waiting task counts taken from the transporter load manager.
     */
    @RemotingApiMethod
    @Override
    @Secured({"PERMISSION_VIEW_TRANSPORTERS"})
    public TaskStatisticBasicInfoDto getTransporterTasksStatistic() throws StatisticManagementException {
        try {
            final TaskStatisticBasicInfoDto dto = toTasksStatisticDto(transporterLoadManagerService.getLoadStatus());
            return dto;
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Combines the latest execution status for the given group with the overall job total. The
     * total comes from `jobService`, not from the execution status.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Override
    @Secured({"PERMISSION_ACCESS_JOB"})
    public DailyJobsExecutionStatusDto getJobWidgetStatistic(Long groupId) throws StatisticManagementException {
        try {
            return toDailyJobDto(jobExecutionService.getLatestExecutionStatus(groupId)).setTotalJob(jobService.getJobTotal());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Returns one status entry per day for the range ending at `endDate`. It also reports whether
     * any job has ever run, so an empty chart can be told apart from a system with no executions.
     */
    @RemotingApiMethod
    @Override
    @Secured({"PERMISSION_ACCESS_JOB"})
    public JobsStatusStatisticResponse getJobStatusInLastXDays(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException {
        try {
            // Validation runs inside the `try`, so a null `endDate` surfaces as
            // `StatisticManagementException`.
            ValidationUtils.assertNotNull(endDate, "common.error.empty.value", "endDate");
            // The offset is in milliseconds; for example, 7200000 gives a fixed +02:00 zone. Joda
            // rejects offsets outside about ±24 hours with `IllegalArgumentException`, which is
            // wrapped.
            final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            // `endDate` is re-expressed in the client's zone before it is handed to the day-based
            // query.
            final DateTime endTime = DatetimeUtils.changeTimezone(endDate, clientZone);
            final List<JobExecutionInfo> dtoList = jobExecutionService.getExecutionStatusInLastXDays(days, endTime);
            List<DailyJobsExecutionStatusDto> collect = dtoList.stream().map(this::toDailyJobDto).collect(Collectors.toList());
            // A day counts as data only if it has failed, succeeded or stopped executions.
            // Running-only days do not set the flag.
            final boolean hasData = collect.stream().anyMatch(je -> je.getFailCount() > 0 || je.getSuccessCount() > 0 || je.getStopCount() > 0);
            // The `JobExecution` count runs only when no day in the range has data, because `||`
            // short-circuits. If every day is zero but older executions exist, `hasJobAlreadyRun`
            // is still true.
            return new JobsStatusStatisticResponse().setList(collect).setHasJobAlreadyRun(hasData || gr.getInstanceCount(JobExecution.class) > 0);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Passes `false` to `getTransporterStatus`, whereas `getTransporterSummary` passes `true`. The
     * flag is interpreted by `TransporterService`.
     */
    @RemotingApiMethod
    @Override
    @Secured({"PERMISSION_VIEW_TRANSPORTERS"})
    public TransporterStatusBasicInfoDto getTransporterStatus() throws StatisticManagementException {
        try {
            final GetTransporterStatusResponse response = transporterService.getTransporterStatus(false);
            return toTransporterStatus(response.getTransporterStatus());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Returns repository status folded into three buckets by `toRepoStatusDto`.
     */
    @RemotingApiMethod
    @Override
    @Secured({"PERMISSION_VIEW_REPOSITORIES"})
    public RepoStatusBasicInfoDto getRepositoryStatus() throws StatisticManagementException {
        try {
            final GetRepositoryStatusStatisticResponse response = repositoryService.getRepositoryStatus();
            return toRepoStatusDto(response.getRepoStatus());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Builds the repository summary from the status buckets, the number of created repositories
     * and the `BACKUP` event count.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured({"PERMISSION_VIEW_REPOSITORIES"})
    public RepositorySummaryResponse getRepositorySummary() throws StatisticManagementException {
        try {
            final GetRepositoryStatusStatisticResponse response = repositoryService.getRepositoryStatus();
            // The query is filtered to the `BACKUP` source, so summing every row gives exactly the
            // repository issue count.
            final List<Object[]> countBySource = eventDataMiningService.getCountBySource(EventConstants.SOURCE.BACKUP.ordinal());
            final long failedRepositoryCount = countBySource.stream()
                    .mapToLong(x -> (Long) x[1])
                    .sum();
            // The total here is the size of the created-repositories list.
            // `getBackupRepositoryStatistic` instead takes its total from the status response.
            final InstancesAndIssuesDto instancesAndIssuesDto = toDto(repositoryService.getCreatedRepositories().size(),
                                                                         failedRepositoryCount);
            return toRepositorySummaryResponse(response.getRepoStatus(), instancesAndIssuesDto);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Builds the transporter summary from `TRANSPORTER` event counts plus status counts fetched
     * with the `true` flag.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured({"PERMISSION_VIEW_TRANSPORTERS"})
    public TransporterSummaryResponse getTransporterSummary() throws StatisticManagementException {
        try {
            final List<Object[]> countBySource = eventDataMiningService
                    .getCountBySource(EventConstants.SOURCE.TRANSPORTER.ordinal());
            final long failedTransporterCount = countBySource.stream()
                    .mapToLong(x -> (Long) x[1])
                    .sum();
            final GetTransporterStatusResponse responseStatus = transporterService.getTransporterStatus(true);
            return toTransporterSummaryResponse(responseStatus.getTransporterStatus(), failedTransporterCount);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Calls are requested to run one at a time under the `GET_NOTIFICATION` lock reason.
     * `isMasterTenantAllowed` is set, as on the other summary methods.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured({"PERMISSION_VIEW_REPOSITORIES_INFO"})
    @RunOneAtATime(reason = LockingConstants.LOCK_REASON.GET_NOTIFICATION)
    public BackupRepositoriesStatisticDto getBackupRepositoryStatistic() throws StatisticManagementException {
        try {
            final List<Object[]> countBySource = eventDataMiningService.getCountBySource(EventConstants.SOURCE.BACKUP.ordinal());
            final long failedBackupCount = countBySource.stream()
                    .mapToLong(x -> (Long) x[1])
                    .sum();
            final GetRepositoryStatusStatisticResponse repositoryStatus = repositoryService.getRepositoryStatus();
            // Keeps all five repository status buckets separate, unlike `toRepoStatusDto` and
            // `toRepositorySummaryResponse`, which merge some of them.
            final BackupRepositoriesStatisticDto statistic = new BackupRepositoriesStatisticDto()
                    .setInaccessibleCount(repositoryStatus.getRepoStatus().getInaccessibleCount())
                    .setLowerCapacityCount(repositoryStatus.getRepoStatus().getLowerCapacityCount())
                    .setDetachedCount(repositoryStatus.getRepoStatus().getDetachedCount())
                    .setMaintenanceCount(repositoryStatus.getRepoStatus().getMaintenanceCount())
                    .setGoodCount(repositoryStatus.getRepoStatus().getGoodCount())
                    .setTotalCount(repositoryStatus.getTotalCount())
                    .setIssueAlarmCount(failedBackupCount);
            return statistic;
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured({"PERMISSION_VIEW_TAPE_BACKUP",
              "PERMISSION_VIEW_TAPE_CARTRIDGE",
              "PERMISSION_VIEW_TAPE_DEVICE"})
    public TapeSummaryStatisticResponse getTapeSummaryStatistic() throws StatisticManagementException {
        try {
            // Counts issues from two sources together, `TAPE` and `TAPE_CARTRIDGE_LIST`. These
            // come from `ApiConstants.EVENT_SOURCE` rather than `EventConstants.SOURCE`.
            final List<Object[]> tapeSources = eventDataMiningService
                    .getCountBySource(Arrays.asList(ApiConstants.EVENT_SOURCE.TAPE.ordinal(), ApiConstants.EVENT_SOURCE.TAPE_CARTRIDGE_LIST.ordinal()));
            final long issueAlarmCount = tapeSources.stream()
                    .mapToLong(x -> (Long) x[1])
                    .sum();
            // Device and cartridge counts are unfiltered instance counts.
            final int deviceCount = gr.getInstanceCount(TapeDevice.class);
            final int tapeCount = gr.getInstanceCount(TapeCartridge.class);
            final List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("repository", FilterCriterion.TYPE.EQ, null));
            // Counts `BackupObject` rows whose `repository` equals null and reports them as the
            // tape summary's backup count.
            final int backupsCount = gr.getInstanceCount(BackupObject.class, Filter.create(
                    FilterCriterion.create("repository", FilterCriterion.TYPE.EQ, null)));

            return new TapeSummaryStatisticResponse().setIssueAlarmCount(issueAlarmCount)
                    .setDeviceCount(deviceCount)
                    .setTapeCount(tapeCount)
                    .setBackupCount(backupsCount);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Returns the inventory count together with the issue count from the `DISCOVERY` event source.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public InventoryStatisticDto getInventoryStatistic() throws StatisticManagementException {
        try {
            final List<Object[]> countBySource = eventDataMiningService.getCountBySource(EventConstants.SOURCE.DISCOVERY.ordinal());
            final long failedInventoryCount = countBySource.stream()
                    .mapToLong(x -> (Long) x[1])
                    .sum();
            return new InventoryStatisticDto()
                    .setCount(inventoryMiningService.getNumberInventories())
                    .setIssuesCount(failedInventoryCount);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Returns per-day backup sizes for the range ending at `endDate`, converted to the client's
     * zone the same way as `getJobStatusInLastXDays`.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Override
    @Secured({"PERMISSION_VIEW_REPOSITORIES"})
    public BackupSizeStatisticResponse getBackupSizeInLastXDays(int days, DateTime endDate, int clientTimeOffsetToUtc)
            throws StatisticManagementException {
        try {
            ValidationUtils.assertNotNull(endDate, "common.error.empty.value", "endDate");
            final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            final DateTime clientEndDate = DatetimeUtils.changeTimezone(endDate, clientZone);
            final GetBackupSizeResponse dtoList = backupObjectService.getBackupSizeInXDays(days, clientEndDate);
            // Each `BackupSizeInfo` maps one-to-one to a daily entry, keeping the service's order.
            final List<DailyBackupSizeBasicInfoDto> collect = dtoList.getBackupSizeInfos()
                    .stream()
                    .map(this::toBackupSizeDto)
                    .collect(Collectors.toList());
            // `hasBackup` is true whenever any `BackupObject` exists at all, even if every day in
            // the range is empty.
            return new BackupSizeStatisticResponse().setChildren(collect)
                    .setHasBackup(gr.getInstanceCount(BackupObject.class) > 0);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Returns per-day job speeds for the range, plus a flag telling whether any day has speed
     * entries.
     */
    @RemotingApiMethod
    @Override
    @Secured({"PERMISSION_ACCESS_JOB"})
    public JobSpeedStatisticResponse getJobSpeedByRange(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException {
        try {
            ValidationUtils.assertNotNull(endDate, "common.error.empty.value", "endDate");
            final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            final DateTime clientEndDate = DatetimeUtils.changeTimezone(endDate, clientZone);
            final List<JobSpeedStatisticDto> dtoList = jobSummaryService.getJobSpeedInSpecificRangeDay(days, clientEndDate);
            // Computed from the service DTOs before mapping. It is true as soon as one day has at
            // least one job entry, and false for an empty day list.
            final Boolean hasSpeedData = dtoList.stream().anyMatch(l -> !l.getSpeedInfoDtoList().isEmpty());
            List<DailyJobSpeedStatisticDto> collect = dtoList.stream().map(this::toSpeedStatisticDto).collect(Collectors.toList());
            return new JobSpeedStatisticResponse().setChildren(collect).setHasSpeedData(hasSpeedData);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Builds the agenda for `[fromDate, toDate]`. Running activities come first, then calendar
     * events sorted by start and end, and the total is capped by `maxAgendaCount`.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Override
    @Secured({"PERMISSION_VIEW_CALENDAR", "PERMISSION_VIEW_ACTIVITY"})
    public AgendaActivityStatisticResponse getAgendaActivitiesStatistic(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc) throws StatisticManagementException {
        // These checks run before the `try`, so a null bound fails with whatever `assertNotNull`
        // throws rather than `StatisticManagementException`.
        ValidationUtils.assertNotNull(fromDate, "common.error.empty.value", "fromDate");
        ValidationUtils.assertNotNull(toDate, "common.error.empty.value", "toDate");
        final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
        fromDate = DatetimeUtils.changeTimezone(fromDate, clientZone);
        toDate = DatetimeUtils.changeTimezone(toDate, clientZone);
        // Cap on combined entries; it is also the page size for running activities.
        final int maxAgendaCount = 1024;
        try {
            final List<CalendarActivityDto> result = new ArrayList<>();
            final List<CalendarActivityDto> others = new ArrayList<>();
            // `now` is taken in the client's zone, so the comparisons below use the same zone as
            // both bounds.
            final DateTime now = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            // True whenever `now` lies inside the range, both ends inclusive, whatever the range's
            // length.
            final boolean currentWeek = fromDate.compareTo(now) <= 0 && toDate.compareTo(now) >= 0;
            // True only when the whole range has already ended.
            final boolean pastTime = toDate.compareTo(now) < 0;
            // Running activities appear only for a range containing `now`. They carry the creation
            // time as start date, `running=true` and no end date.
            if (currentWeek && AuthenticationInfoService.hasPermission("PERMISSION_VIEW_ACTIVITY")) {
                final List<Activity> runningActivities = activityService.getRunningActivities(0, maxAgendaCount);
                result.addAll(
                        runningActivities.stream()
                                .map(item -> new CalendarActivityDto()
                                        .setId(item.getId())
                                        .setStartDate(item.getCreated())
                                        .setRunning(true)
                                        .setTitle(item.getName()))
                                .collect(Collectors.toList()));
            }
            // Calendar entries go into `others` first, so they can be sorted without disturbing
            // the running activities already in `result`.
            if (AuthenticationInfoService.hasPermission("PERMISSION_VIEW_CALENDAR")) {
                final Collection<CalendarServiceIntegration> calendarServiceIntegrations = integration.getIntegrations(CalendarServiceIntegration.class).getIntegrations();
                for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                    // Stops asking further integrations once the combined list has reached the
                    // cap.
                    if (result.size() + others.size() >= maxAgendaCount) {
                        break;
                    }
                    // The future part of the range is computed from schedules, starting at the
                    // later of `now` and `fromDate`. For a range from Monday 00:00 with `now` on
                    // Wednesday 10:00, scheduling starts at Wednesday 10:00. The limit is the cap
                    // minus the running activities, for example 1024 − 24 = 1000.
                    if (toDate.getMillis() > now.getMillis()) {
                        List<Schedule> schedules = new ArrayList<>();
                        others.addAll(
                                toDto(integration
                                              .calculateFromSchedules(null, schedules,
                                                                      now.getMillis() > fromDate.getMillis() ? now : fromDate,
                                                                      toDate, maxAgendaCount - result.size())));
                    }
                    // Finished executions are collected only for a range entirely in the past, and
                    // only while there is room left.
                    if (pastTime && result.size() + others.size() < maxAgendaCount) {
                        others.addAll(toDto(integration.collectFromFinishedTargetItemExecutions(fromDate, toDate, maxAgendaCount - result.size())));
                    }
                }
                // For a range containing `now` where nothing is running or scheduled, finished
                // executions across the whole range are collected instead. This time the limit is
                // based on `others.size()`.
                if (currentWeek && result.isEmpty() && others.isEmpty()) {
                    for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                        if (others.size() >= maxAgendaCount) {
                            break;
                        }
                        others.addAll(toDto(integration.collectFromFinishedTargetItemExecutions(fromDate, toDate, maxAgendaCount - others.size())));
                    }
                }
                // Only the calendar entries are sorted, by start date and then end date. The
                // running activities keep their leading position once `others` is appended.
                others.sort(Comparator.comparing(CalendarActivityDto::getStartDate)
                                    .thenComparing(CalendarActivityDto::getEndDate));
                result.addAll(others);
            }
            // `hasCalendarEvents` is consulted only when `result` is empty, because of the
            // short-circuit. A `CalendarManagementException` from it is wrapped by the catch
            // below.
            return new AgendaActivityStatisticResponse().setList(result).setHasCalendarEvents(CollectionUtils.isNotNullAndNotEmpty(result) || hasCalendarEvents());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Returns true at the first integration reporting finished target-item executions or
     * schedule-item executions. It returns false when no integration reports either, including
     * when none are registered.
     */
    private boolean hasCalendarEvents() throws CalendarManagementException {
        try {
            final Collection<CalendarServiceIntegration> calendarServiceIntegrations = integration
                    .getIntegrations(CalendarServiceIntegration.class).getIntegrations();
            for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                if (integration.hasFinishedTargetItemExecutions() || integration.hasScheduleItemsExecutions()) {
                    return true;
                }
            }
        } catch (Throwable t) {
            throw new CalendarManagementException(t);
        }
        return false;
    }

    /**
     * Copies each job's id, name and speed into a daily entry, keeping the order and the day's
     * date. An empty speed list gives an empty daily list.
     */
    private DailyJobSpeedStatisticDto toSpeedStatisticDto(JobSpeedStatisticDto speedList) {
        List<DailyJobSpeedInfoDto> dailyList = new ArrayList<>();
        for (JobSpeedInfoDto info : speedList.getSpeedInfoDtoList()) {
            DailyJobSpeedInfoDto dailyInfo = new DailyJobSpeedInfoDto();
            dailyInfo.setJobId(info.getJobId());
            dailyInfo.setJobName(info.getJobName());
            dailyInfo.setSpeed(info.getSpeed());
            dailyList.add(dailyInfo);
        }
        return new DailyJobSpeedStatisticDto().setDate(speedList.getDate()).setDailyJobSpeedInfoDtos(dailyList);
    }

    /**
     * Copies the date and size of one day's backup total.
     */
    private DailyBackupSizeBasicInfoDto toBackupSizeDto(BackupSizeInfo br) {
        return new DailyBackupSizeBasicInfoDto()
                .setDate(br.getDate())
                .setSize(br.getSize());
    }

    /**
     * Copies the four transporter status counts unchanged.
     */
    private TransporterStatusBasicInfoDto toTransporterStatus(TransporterStatusDto transporterStatus) {
        return new TransporterStatusBasicInfoDto().setTotalCount(transporterStatus.getTotalCount())
                .setInaccessibleCount(transporterStatus.getInaccessibleCount())
                .setWorkingCount(transporterStatus.getWorkingCount())
                .setIdleCount(transporterStatus.getIdleCount());
    }

    /**
     * Merges the status buckets into three. For inaccessible 2, lower capacity 1, detached 1,
     * maintenance 3 and good 5, the result is issues 3, detached 4, good 5.
     */
    private RepoStatusBasicInfoDto toRepoStatusDto(RepositoryStatusDto repoStatus) {
        return new RepoStatusBasicInfoDto().setIssueCount(repoStatus.getInaccessibleCount() + repoStatus.getLowerCapacityCount())
                .setDetachedCount(repoStatus.getDetachedCount() + repoStatus.getMaintenanceCount())
                .setGoodCount(repoStatus.getGoodCount());
    }

    /**
     * Detached and maintenance are merged, while inaccessible and lower capacity stay separate.
     * The total and the issue count come from the `InstancesAndIssuesDto`.
     */
    private RepositorySummaryResponse toRepositorySummaryResponse(RepositoryStatusDto repoStatus, InstancesAndIssuesDto instancesAndIssuesDto) {
        return new RepositorySummaryResponse().setInaccessibleCount(repoStatus.getInaccessibleCount())
                .setLowerCapacityCount(repoStatus.getLowerCapacityCount())
                .setDetachedCount(repoStatus.getDetachedCount() + repoStatus.getMaintenanceCount())
                .setGoodCount(repoStatus.getGoodCount())
                .setTotalCount(instancesAndIssuesDto.getNumberInstance())
                .setIssueAlarmCount((int) instancesAndIssuesDto.getNumberIssues());
    }

    /**
     * Unlike `toTransporterStatus`, this keeps the issue count as a `long`.
     */
    private TransporterSummaryResponse toTransporterSummaryResponse(final TransporterStatusDto tranStatus, long issueCount) {
        return new TransporterSummaryResponse()
                .setInaccessibleCount(tranStatus.getInaccessibleCount())
                .setWorkingCount(tranStatus.getWorkingCount())
                .setIdleCount(tranStatus.getIdleCount())
                .setTotalCount(tranStatus.getTotalCount())
                .setIssueAlarmCount(issueCount);

    }

    /**
     * One of three `toDto` overloads, chosen by argument types. This one pairs an instance count
     * with an issue count.
     */
    private InstancesAndIssuesDto toDto(final int numberInstance, final long numberIssue) {
        final InstancesAndIssuesDto returnDto = new InstancesAndIssuesDto();
        returnDto.setNumberInstance(numberInstance);
        returnDto.setNumberIssues(numberIssue);
        return returnDto;
    }

    /**
     * Copies one day's running, stopped, succeeded and failed counts. The callers set the job
     * total separately where needed.
     */
    private DailyJobsExecutionStatusDto toDailyJobDto(JobExecutionInfo j) {
        return new DailyJobsExecutionStatusDto().setDate(j.getDate()).setRunningCount(j.getRunningCount()).setStopCount(j.getStopCount())
                .setSuccessCount(j.getSuccessCount()).setFailCount(j.getFailCount());
    }

    /**
     * `StorageStatisticDto.capacity` becomes `size`, while allocated, consumed and free space are
     * copied by name.
     */
    private StorageStatisticBasicInfoDto toStorageDto(StorageStatisticDto dto) {
        return new StorageStatisticBasicInfoDto().setAllocated(dto.getAllocated())
                .setConsumed(dto.getConsumed())
                .setFreeSpace(dto.getFreeSpace()).setSize(dto.getCapacity());
    }

    private TaskStatisticBasicInfoDto toTasksStatisticDto(TransporterLoadStatisticResponse taskProgress) {
        return new TaskStatisticBasicInfoDto().setRunningTasks(taskProgress.getRunningTasks())
                .setWaitingTasks(taskProgress.getWaitingTasks());
    }

    /**
     * A null list from an integration becomes an empty list, so the `addAll` calls in the agenda
     * never see null.
     */
    private Collection<? extends CalendarActivityDto> toDto(List<CalendarEvent> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        final List<CalendarActivityDto> result = new ArrayList<>(list.size());
        for (final CalendarEvent calendarEvent : list) {
            result.add(toDto(calendarEvent));
        }
        return result;
    }

    /**
     * Calendar entries keep the event's end date and `hasActualEndDate`, and never set `running`,
     * which marks them apart from running activities.
     */
    private CalendarActivityDto toDto(CalendarEvent calendarEvent) {
        return new CalendarActivityDto()
                .setId(calendarEvent.getId())
                .setTitle(calendarEvent.getTitle())
                .setStartDate(calendarEvent.getStartDate())
                .setEndDate(calendarEvent.getEndDate())
                .setHasActualEndDate(calendarEvent.getHasActualEndDate());
    }

    /**
     * Receives every dependency through this single constructor, which Spring uses for injection,
     * and stores each one in its final field.
     */
    public StatisticFacade(GenericResolver gr, JobService jobService, TransporterService transporterService,
                           BackupRepositoryService repositoryService, BackupObjectService backupObjectService, MonitoringService monitoringService,
                           TransporterLoadManagerService transporterLoadManagerService, JobSummaryService jobSummaryService,
                           IntegrationLocatorService integration, ActivityService activityService,
                           JobExecutionService jobExecutionService, EventDataMiningService eventDataMiningService,
                           TapeCartridgeDataMiningService tapeCartridgeDataMiningService, TapeBackupDataMiningService tapeBackupDataMiningService,
                           InventoryMiningService inventoryMiningService) {
        this.gr = gr;
        this.jobService = jobService;
        this.transporterService = transporterService;
        this.repositoryService = repositoryService;
        this.backupObjectService = backupObjectService;
        this.monitoringService = monitoringService;
        this.transporterLoadManagerService = transporterLoadManagerService;
        this.jobSummaryService = jobSummaryService;
        this.integration = integration;
        this.activityService = activityService;
        this.jobExecutionService = jobExecutionService;
        this.eventDataMiningService = eventDataMiningService;
        this.tapeCartridgeDataMiningService = tapeCartridgeDataMiningService;
        this.tapeBackupDataMiningService = tapeBackupDataMiningService;
        this.inventoryMiningService = inventoryMiningService;
    }

}
