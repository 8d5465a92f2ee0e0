/*
 * Declares the dashboard statistics calls, each returning a ready DTO: summaries and status counts
 * for transporters and repositories, storage, tasks, jobs, backups, inventory and tapes. Every
 * call declares StatisticManagementException. The calls over a time range take a joda DateTime
 * and, next to it, an int offset of the client to UTC.
 */
package com.company.product.api.services.overview;

import com.company.product.api.services.backup.dto.BackupRepositoriesStatisticDto;
import com.company.product.api.services.inventory.dto.InventoryStatisticDto;
import com.company.product.api.services.overview.dto.AgendaActivityStatisticResponse;
import com.company.product.api.services.overview.dto.BackupSizeStatisticResponse;
import com.company.product.api.services.overview.dto.DailyJobsExecutionStatusDto;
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

import org.joda.time.DateTime;

/**
 * Remote API of StatisticFacade (the overview dashboard); the facade implements it.
 */
public interface StatisticManagement {

    SummaryStatisticResponse getSummaryStatistic() throws StatisticManagementException;

    StorageStatisticBasicInfoDto getStorageStatistic() throws StatisticManagementException;

    TaskStatisticBasicInfoDto getTransporterTasksStatistic() throws StatisticManagementException;

    /**
     * groupId is a boxed Long, so a caller may pass null.
     */
    DailyJobsExecutionStatusDto getJobWidgetStatistic(Long groupId) throws StatisticManagementException;

    /**
     * Answers with a list of dated DailyJobsExecutionStatusDto plus a hasJobAlreadyRun flag; days,
     * endDate and the client offset bound the range.
     */
    JobsStatusStatisticResponse getJobStatusInLastXDays(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException;

    TransporterStatusBasicInfoDto getTransporterStatus() throws StatisticManagementException;

    RepoStatusBasicInfoDto getRepositoryStatus() throws StatisticManagementException;

    RepositorySummaryResponse getRepositorySummary() throws StatisticManagementException;

    TransporterSummaryResponse getTransporterSummary() throws StatisticManagementException;

    BackupRepositoriesStatisticDto getBackupRepositoryStatistic() throws StatisticManagementException;

    InventoryStatisticDto getInventoryStatistic() throws StatisticManagementException;

    /**
     * Same three range parameters as getJobStatusInLastXDays; the answer lists sizes per date and
     * says whether any backup exists.
     */
    BackupSizeStatisticResponse getBackupSizeInLastXDays(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException;

    /**
     * Same range parameters again; each date in the answer lists the speed per job, by id and
     * name.
     */
    JobSpeedStatisticResponse getJobSpeedByRange(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException;

    /**
     * Takes an explicit fromDate and toDate instead of a day count, still with the client offset
     * to UTC.
     */
    AgendaActivityStatisticResponse getAgendaActivitiesStatistic(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc) throws StatisticManagementException;

    TapeSummaryStatisticResponse getTapeSummaryStatistic() throws StatisticManagementException;
}
