/*
 * Builds CSV job-run reports, either for one job or for a group whose output is a zip of several
 * CSV files. collectReportJobInfo turns the summary service's JobInfoDto into a ReportJobInfoDto,
 * storing localized strings in main-property and per-object property maps under shared keys.
 * collectDataForJob reads those same keys back, picks the header columns from which properties are
 * present, and lays out one summary row, one row per job object and one row per storage in a
 * staircase. toCsvDataDto and toCsvRow then pad every row to the header width before
 * CsvReportWriter writes it. For groups, a counts-only summary CSV comes first, then one CSV per
 * job run, all zipped and the loose files deleted.
 */
package com.company.product.services.reporting.core.operations.jobrun.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.JobObjectSummary;
import com.company.product.api.services.job.summary.MappedItem;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionExecutionInfo;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionItemExecutionInfo;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportJobInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobRunCsvInfoDto;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionInfo;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionItemInfo;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JobRunCsvDataCollector implements JobRunReportDataCollector {

    /**
     * Loads entities by id: the JobExecution for a single-execution report and each child Job of a
     * group.
     */
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private JobSummaryService jobSummaryService;
    /**
     * Supplies the duration, speed, bandwidth, transport-mode, verification and path strings used
     * to fill property values, and the hypervisor key prefix for status messages.
     */
    @Autowired
    private CreateJobReportOperation createJobReportOperation;
    /**
     * Turns a file name plus header-first row data into generated files keyed by output type.
     */
    @Autowired
    private CsvReportWriter writer;
    /**
     * Gives the "screenshot-data" folder for screenshot links and the "report-data" folder where
     * group zip files are created.
     */
    @Autowired
    protected StorageFolderService storageFolderService;
    @Autowired
    protected BrandingResolver brandingResolver;
    /**
     * Finds a ReportingIntegration per hypervisor type, used for object icons, optional VM columns
     * and storage row conversion.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Receives zip failures in the group report before they are rethrown.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Message keys shared between collectReportJobInfo, which puts values under them in the
     * main-property map, and collectDataForJob, which reads them back by the same keys; renaming
     * one side breaks the CSV summary row.
     */
    private static final String LR_START = "service.reporting.job.started"; //$NON-NLS-1$
    private static final String LR_FINISH = "service.reporting.job.finished"; //$NON-NLS-1$
    private static final String LR_STATUS = "service.reporting.job.status"; //$NON-NLS-1$
    private static final String LR_DURATION = "service.reporting.duration"; //$NON-NLS-1$
    private static final String LR_AVERAGE_SPEED = "service.reporting.transferred.and.average.speed"; //$NON-NLS-1$
    private static final String LR_BOOT_VERIFICATION = "service.reporting.vm.verification.boot"; //$NON-NLS-1$
    private static final String LR_SCREENSHOT_VERIFICATION = "service.reporting.vm.verification.screenshot"; //$NON-NLS-1$
    private static final String LR_JOB_PRIORITY = "service.reporting.job.priority"; //$NON-NLS-1$

    /**
     * Accepts only the CSV output type; every other type is refused.
     */
    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    /**
     * Builds a single-job CSV report, either for one execution when jobExecutionId is given or for
     * the runs the summary service returns for the date range. Only the first collected run after
     * filtering and reversing is written, and the response reports a job count of 1. Any failure,
     * including an empty run list, is rethrown wrapped in ReportingServiceException.
     */
    @Override
    public CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
            @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            // Decides only which file-name pattern is used; the row layout checks the job type of
            // the collected run separately.
            boolean isSiteRecovery = job.isSiteRecovery();
            List<JobInfoDto> jobInfoListAll;
            // A given execution id takes precedence, and the dates are then ignored.
            if (jobExecutionId != null) {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                jobInfoListAll = CollectionUtils.arl(jobSummaryService.createJobInfoFor(job, clientZone, jobExecution));
            } else {
                jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate);
            }
            // Realtime replication entries are dropped before anything is collected, so they never
            // reach the CSV; the filter returns a new list, so reversing it below leaves the
            // service's list untouched.
            List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
            // Reversing puts the last element of the service's list at index 0, which is the only
            // run written below; with one entry there is nothing to reverse.
            if (jobInfoList.size() > 1) {
                Collections.reverse(jobInfoList);
            }
            List<ReportJobInfoDto> reportInfoList = new ArrayList<>(jobInfoList.size());
            for (JobInfoDto jobInfo : jobInfoList) {
                // Every remaining run is collected, including per-object summary lookups, although
                // only index 0 is used afterwards.
                ReportJobInfoDto reportInfo = collectReportJobInfo(jobInfo, clientZone);
                reportInfoList.add(reportInfo);
            }
            // An empty run list makes this throw, which the outer catch turns into
            // ReportingServiceException.
            ReportJobInfoDto jobInfoDto = reportInfoList.get(0);
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            // Produces the header row followed by summary, object and storage rows, each padded to
            // the header width.
            SourceDataDto data = collectInternalForJob(jobInfoDto);
            // Site recovery jobs use their own file-name pattern; both patterns take the current
            // client-zone timestamp as their argument.
            String fileNamePatternKey = isSiteRecovery
                    ? "service.reporting.site.recovery.file.pattern"
                    : "service.reporting.job.file.pattern";
            String fileName = Lang.get(
                    fileNamePatternKey,
                    RenderingUtils.prettyDate(
                            nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7()));
            // Replaces characters that cannot appear in a file name with underscores.
            fileName = RenderingUtils.renderFilename(fileName, "_");
            GeneratedReport report = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, data);
            // Copies the writer's map so the response owns a separate map of output type to file.
            Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>(report.getTargetFiles());
            // collectReportJobInfo puts LR_STATUS on both its last-run and no-run paths, so this
            // lookup finds the status or the "no runs" text.
            String lastRunStatus = jobInfoDto.getMainProps().get(LR_STATUS).toString();
            return new CreateJobReportResponse(new GeneratedReport(result), lastRunStatus, 1);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Builds a group report as a zip holding one summary CSV and one CSV per collected run of each
     * immediate child job. Only the current state is supported: passing both dates fails with
     * FeatureNotSupportedException, wrapped like every other failure in ReportingServiceException.
     */
    @Override
    public CreateJobReportResponse create(@N Group group, DateTimeZone clientZone,
            ReportingConstants.OUTPUT_TYPE outputType, @N DateTime startDate, @N DateTime finishDate,
            boolean sendToMail) throws ReportingServiceException {
        try {
            // History mode needs both dates; with one or none set, the dates are still passed to
            // getJobInfo for each child job below.
            boolean historyMode = (startDate != null && finishDate != null);
            if (historyMode) {
                throw new FeatureNotSupportedException("unsupported CSV format for History Job report");
            }
            // The timestamp is taken once and reused for the summary name, every per-job name and
            // the zip name, so all files from one call share it.
            DateTime nowTz = new DateTime().withZone(clientZone);
            String timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7());
            // The boolean and null arguments are passed through to the summary service as they
            // stand; this call supplies the child job ids, job counts, VM count and last-run
            // counts used below.
            GroupInfoDto groupInfo = jobSummaryService.getGroupInfoForReport(group, clientZone, true, null, null, true);
            final List<File> targetFiles = new ArrayList<>();
            Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();
            //add to main csv file first the main information about group
            ReportCsvSourceDataDto dataSummary = collectInternalSummaryDataForGroup(groupInfo);
            String fileNameSummary = Lang.get("service.reporting.group.file.pattern", timestamp);
            fileNameSummary = RenderingUtils.renderFilename(fileNameSummary, "_");
            // The summary is written with the caller's output type, but only its CSV entry is
            // taken for the zip.
            GeneratedReport report = writer.write(fileNameSummary, outputType, dataSummary);
            targetFiles.add(report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.CSV));
            //add to specific csv file information about every job from group
            int jobCount = groupInfo.getImmediateChildJobIds().length;
            // Computed once here and returned in the response; collectSummaryDataForGroup computes
            // the same text again for the summary row.
            String lastRunStatus = getLastRunStatus(groupInfo);
            List<ReportJobInfoDto> jobInfoDtoList = new ArrayList<>();
            // Child jobs are loaded one at a time, and each one's runs are filtered for realtime
            // replication just as in the single-job report.
            for (Long jobId : groupInfo.getImmediateChildJobIds()) {
                Job job = gr.get(Job.class, jobId);
                List<JobInfoDto> jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate);
                List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
                // Jobs left with no runs after filtering contribute no CSV file and are skipped.
                if(!jobInfoList.isEmpty()) {
                    List<ReportJobInfoDto> jobReportInfoList = new ArrayList<>(jobInfoList.size());
                    for (JobInfoDto jobInfo : jobInfoList) {
                        ReportJobInfoDto jobReportInfo = collectReportJobInfo(jobInfo, clientZone);
                        jobReportInfoList.add(jobReportInfo);
                    }
                    jobInfoDtoList.addAll(jobReportInfoList);
                }
            }
            // Each collected run becomes its own CSV, named after its job so files from different
            // jobs can be told apart inside the zip.
            for (ReportJobInfoDto dto : jobInfoDtoList) {
                SourceDataDto data = collectInternalForJob(dto);
                // The site recovery check uses the run's own job type, so mixed groups pick the
                // pattern per file.
                boolean isSiteRecovery = dto.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
                String fileNamePatternKey = isSiteRecovery
                        ? "service.reporting.site.recovery.group.csv.file.pattern"
                        : "service.reporting.job.csv.file.pattern";
                String fileName = Lang.get(
                        fileNamePatternKey,
                        dto.getJobName(),
                        RenderingUtils.prettyDate(
                                nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7()));
                fileName = RenderingUtils.renderFilename(fileName, "_");
                GeneratedReport jobReport = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.CSV, data);
                targetFiles.add(jobReport.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.CSV));
            }
            // Reserves a unique zip file in the report-data folder, named with the same group
            // pattern and timestamp as the summary CSV.
            File targetZipFile = createZipFile(timestamp);
            // A separate copy is handed to the zip utility, while targetFiles is kept for deleting
            // the loose CSVs afterwards.
            final Collection<File> files = new ArrayList<>(targetFiles);
            // Zip failures are passed to the alerter and then rethrown, so no response points at
            // an incomplete zip file.
            try (ZipOutputStream zos = ZipUtils.create(targetZipFile)) {
                // The null arguments and the true flag are passed to the zip utility as they
                // stand.
                ZipUtils.addFilesToZip(zos, files, null, null, true);
                zos.finish();
            } catch (Throwable t) {
                alerter.error(t);
                throw t;
            } finally {
                // The loose CSV files are deleted whether zipping succeeded or failed, so only the
                // zip is left on disk after a successful call.
                FileUtils.deleteFiles(targetFiles);
            }
            // Only the ZIP entry is returned; the summary and per-job CSV files no longer exist at
            // this point.
            result.put(ReportingConstants.OUTPUT_TYPE.ZIP, targetZipFile);
            return new CreateJobReportResponse(new GeneratedReport(result), lastRunStatus, jobCount);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Pairs collectDataForJob with toCsvDataDto, so the result holds the header row first and then
     * every data row padded to the header width.
     */
    private ReportCsvSourceDataDto collectInternalForJob(ReportJobInfoDto jobInfoDto) throws ReportingServiceException {
        ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectDataForJob(jobInfoDto);
        return toCsvDataDto(dataToExport);
    }

    /**
     * Builds the header list and the staircase rows for one run. The summary row sits in the
     * leftmost columns, each object row starts one column after the last summary cell, and each
     * storage row starts one column after the last object cell. Optional columns are added only
     * when at least one row carries the matching property, and the header and row code must add
     * optional columns in the same order and under the same conditions or the columns shift.
     */
    private ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> collectDataForJob(ReportJobInfoDto dto) throws ReportingServiceException {
        try {
            boolean isSiteRecovery = dto.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
            // Non-site-recovery runs always get a priority column; site recovery runs get it only
            // when collectReportJobInfo stored a priority for them.
            boolean canShowJobPriority = !isSiteRecovery || (dto.getMainProps().get(LR_JOB_PRIORITY) != null);
            List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();
            List<String> arrHeadersStr = new ArrayList<>();
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.status"));
            if (canShowJobPriority) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.priority"));
            }
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.started"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.finished"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.data.and.speed"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.job.duration"));
            // Missing keys read as null, and null cells become empty CSV cells; a run without a
            // last run holds only the status key, so every other summary cell is null.
            String startedStr = (String) dto.getMainProps().get(LR_START);
            String finishedStr = (String) dto.getMainProps().get(LR_FINISH);
            String statusStr = (String) dto.getMainProps().get(LR_STATUS);
            String priorityStr = (String) dto.getMainProps().get(LR_JOB_PRIORITY);
            String duration = (String) dto.getMainProps().get(LR_DURATION);
            String averageSpeed = (String) dto.getMainProps().get(LR_AVERAGE_SPEED);
            String verificationBoot = (String) dto.getMainProps().get(LR_BOOT_VERIFICATION);
            String screenshot = (String) dto.getMainProps().get(LR_SCREENSHOT_VERIFICATION);
            // Both variants end with a null sentinel: toCsvRow copies every cell but the last from
            // the left and puts the last element into the final header column, so the sentinel
            // keeps the real values in place and leaves the final column empty.
            String[] summaryRowTemporary;
            if (canShowJobPriority) {
                summaryRowTemporary = new String[]{statusStr, priorityStr, startedStr, finishedStr, averageSpeed, duration, null};
            } else {
                summaryRowTemporary = new String[]{statusStr, startedStr, finishedStr, averageSpeed, duration, null};
            }
            String[] summaryRowData;
            // The verification columns are spliced in where the sentinel was. Example: with
            // priority shown, the seven-element row [status, priority, start, finish, speed,
            // duration, null] becomes [status, priority, start, finish, speed, duration, boot,
            // screenshot, null], with the copy starting at index 6.
            if (verificationBoot != null && screenshot != null) {
                arrHeadersStr.add(Lang.get(("service.reporting.job.run.header.verification.status")));
                arrHeadersStr.add(Lang.get(("service.reporting.job.run.header.screenshot.status")));
                summaryRowData = new String[summaryRowTemporary.length + 2];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] verificationBootAndScreenshotArr = {verificationBoot, screenshot, null};
                System.arraycopy(verificationBootAndScreenshotArr, 0, summaryRowData, summaryRowTemporary.length - 1, verificationBootAndScreenshotArr.length);
            } else if (verificationBoot != null) {
                arrHeadersStr.add(Lang.get(("service.reporting.job.run.header.verification.status")));
                summaryRowData = new String[summaryRowTemporary.length + 1];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] verificationBootArr = {verificationBoot, null};
                System.arraycopy(verificationBootArr, 0, summaryRowData, summaryRowTemporary.length - 1, verificationBootArr.length);
            } else if (screenshot != null) {
                arrHeadersStr.add(Lang.get(("service.reporting.job.run.header.screenshot.status")));
                summaryRowData = new String[summaryRowTemporary.length + 1];
                System.arraycopy(summaryRowTemporary, 0, summaryRowData, 0, summaryRowTemporary.length);
                String[] screenshotArr = {screenshot, null};
                System.arraycopy(screenshotArr, 0, summaryRowData, summaryRowTemporary.length - 1, screenshotArr.length);
            } else summaryRowData = summaryRowTemporary;
            // Each flag below is true when any object has the property; objects without it get a
            // null cell, which keeps their columns aligned.
            List<ReportVmInfoDto> vmInfoDtos = dto.getVmProps();
            boolean hasBandwidthLimitSupported = vmInfoDtos.stream().anyMatch(u -> u.getProperties().get("service.reporting.bandwidth.limit") != null);
            boolean hasTransportModeSupported = vmInfoDtos.stream().anyMatch(u -> u.getProperties().get("service.reporting.transport.mode") != null);
            boolean hasVerificationBoot = vmInfoDtos.stream().anyMatch(u -> u.getProperties().get(LR_BOOT_VERIFICATION) != null);
            boolean hasScreenshot = vmInfoDtos.stream().anyMatch(u -> u.getProperties().get(LR_SCREENSHOT_VERIFICATION) != null);
            boolean hasPoints = vmInfoDtos.stream().anyMatch(u -> u.getProperties().get("service.reporting.vm.rec.points") != null);
            boolean hasBackupType = vmInfoDtos.stream().anyMatch(u -> u.getProperties().get("service.reporting.vm.rec.last.point.backup.type") != null);
            // Object headers must stay in the same order as the values appended per object in the
            // row loop further down.
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.name"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.processing.status"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.data.and.speed"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.duration"));
            if(hasBandwidthLimitSupported) arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.bandwidth.limit"));
            if(hasTransportModeSupported) arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.transport.mode"));
            // Boot verification takes precedence, so at most one verification column exists even
            // if objects carry both properties; the row loop applies the same precedence.
            if(hasVerificationBoot) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.verification.status"));
            } else if(hasScreenshot) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.screenshot.status"));
            }
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.source"));
            arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.targets"));

            if(hasPoints) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.last.recovery.point"));
            }

            if(hasBackupType)
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.object.backup.type"));

            // The storage flags choose exactly one column set below, in the order tape, then the
            // first cloud type label, then repository, then the datastore-style fallback; the
            // storage row loop repeats this order.
            List<ReportStorageInfoDto> storageInfoDtos = dto.getStorages();
            // A repository is counted only when the storage type text equals the localized
            // repository label and the inventory type decoded from its uuid is a backup
            // repository.
            boolean hasRepository = storageInfoDtos.stream().anyMatch(h ->
                    h.getStorageType().equals(Lang.get("service.reporting.storage.backup.repo")) &&
                            ResourceConstants.TYPE.BACKUP_REPOSITORY.equals(InventoryTypeService.fromVid(h.getReportJobGeneralInfoDto().getUuid()).getOne()));
            // These flags compare the storage type property with fixed labels and turn on the
            // account, bucket and container columns.
            boolean hasBackblazeStorage = storageInfoDtos.stream().anyMatch(h -> "Backblaze storage" == h.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.type"));
            boolean hasAwsStorage = storageInfoDtos.stream().anyMatch(h -> "AWS storage" == h.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.type"));
            boolean hasBucketInfo = storageInfoDtos.stream().anyMatch(h -> h.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.bucket") != null);
            boolean hasAzureBlobStorage = storageInfoDtos.stream().anyMatch(h -> "Microsoft Azure Blob Storage" == h.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.type"));
            boolean rpSupportSavingSpace = storageInfoDtos.stream().anyMatch(h -> (h.getReportJobGeneralInfoDto()).getProperties().get("service.reporting.storage.saving.space") != null);
            boolean hasTape = storageInfoDtos.stream().anyMatch(h -> h.getReportJobGeneralInfoDto().getProperties().get("service.reporting.tape.type") != null);
            boolean hasLoc = storageInfoDtos.stream().anyMatch(h -> h.getReportJobGeneralInfoDto().getProperties().get("service.reporting.tape.location") != null);
            boolean hasS3CompatibleStorage = storageInfoDtos.stream().anyMatch(h -> "Generic S3 storage" == h.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.type"));
            // The tape location column is added only when some tape row carries a location.
            if (hasTape) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.name"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.type"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.tapes"));
                if (hasLoc)
                    arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.tape.location"));
            } else if (hasAwsStorage) {
                arrHeadersStr.add(Lang.get("aws.service.reporting.storage"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.type"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.used.space"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.region"));
                arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.bucket"));
            } else if (hasRepository) {
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.repository.name"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.repository.status"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.repository.free.space"));
                arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.repository.used.space"));
                if (hasBackblazeStorage || hasAzureBlobStorage || hasS3CompatibleStorage) {
                    arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.repository.type"));
                    arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.account"));
                }
                if (rpSupportSavingSpace)
                    arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.repository.space.savings"));
                if (hasBucketInfo)
                    arrHeadersStr.add(Lang.get("aws.service.reporting.job.run.header.storage.bucket"));
                if (hasAzureBlobStorage)
                    arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.container"));
            } else {
                // With no storages nothing is added; otherwise a storage-container uuid type
                // switches the name header, and a free-space column follows either way.
                if (storageInfoDtos.size() > 0) {
                    boolean hasNutanixStorage = storageInfoDtos.stream().anyMatch(h -> NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER.equals(InventoryTypeService.fromVid(h.getReportJobGeneralInfoDto().getUuid()).getOne()));
                    if (hasNutanixStorage)
                        arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.nutanix.name"));
                    else
                        arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.datastore.name"));
                    arrHeadersStr.add(Lang.get("service.reporting.job.run.header.storage.freespace"));
                }
            }
            // The header count fixes the width every row is padded to in toCsvRow.
            String[] headers = arrHeadersStr.toArray(new String[0]);
            final ReportJobRunCsvInfoDto reportJobRunCsvInfoDto = new ReportJobRunCsvInfoDto(headers, new ArrayList<>());
            reportJobRunCsvInfoDto.getRows().add(summaryRowData);
            // Object rows are prefixed with one null per summary cell, sentinel excluded. Example:
            // a seven-element summary row gives 6 nulls, so the object name lands in column 6,
            // right after duration in column 5.
            int emptyLen = reportJobRunCsvInfoDto.getRows().get(reportJobRunCsvInfoDto.getRows().size() - 1).length - 1;
            for (ReportVmInfoDto vmInfoDto : vmInfoDtos) {
                // A fresh mutable list per object, so the values below can be appended after the
                // padding.
                List<String> vmVal = addEmptyVal(emptyLen);
                vmVal.add(vmInfoDto.getName());
                vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.last.run"));
                vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.transferred.and.average.speed"));
                vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.duration"));
                // Flags are checked again per object so the cell positions match the headers even
                // when this object lacks the property.
                if(hasBandwidthLimitSupported) vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.bandwidth.limit"));
                if(hasTransportModeSupported) vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.transport.mode"));
                if(hasVerificationBoot) {
                    vmVal.add((String) vmInfoDto.getProperties().get(LR_BOOT_VERIFICATION));
                } else if(hasScreenshot) {
                    vmVal.add((String) vmInfoDto.getProperties().get(LR_SCREENSHOT_VERIFICATION));
                }
                // Source and target values are HTML-unescaped, since renderPathValue output is
                // written as plain CSV text.
                vmVal.add(StringEscapeUtils.unescapeHtml4((String) vmInfoDto.getProperties().get("service.reporting.vm.source")));
                vmVal.add(StringEscapeUtils.unescapeHtml4((String) vmInfoDto.getProperties().get("service.reporting.vm.target")));

                if(hasPoints) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.rec.points"));
                }

                if(hasBackupType) {
                    vmVal.add((String) vmInfoDto.getProperties().get("service.reporting.vm.rec.last.point.backup.type"));
                }

                // The trailing null keeps the last real value, the target or an optional recovery
                // column, off the final header column when toCsvRow places the last element.
                vmVal.add(null);
                String[] vmRows = vmVal.toArray(new String[0]);
                reportJobRunCsvInfoDto.getRows().add(vmRows);
            }
            // Recomputed from the last row added: the last object row if there are objects,
            // otherwise the summary row. Example: 6 padding nulls plus name, status, speed,
            // duration, source, target and the sentinel give 13 cells, so storage rows get 12
            // nulls and start at column 12.
            emptyLen = reportJobRunCsvInfoDto.getRows().get(reportJobRunCsvInfoDto.getRows().size() - 1).length - 1;
            for (ReportStorageInfoDto storageInfoDto : storageInfoDtos) {
                // Storage rows get no trailing null, so their last value goes into the final
                // header column; when the row is exactly as long as the headers, that is its
                // natural position.
                List<String> storageList = addEmptyVal(emptyLen);
                storageList.add(storageInfoDto.getReportJobGeneralInfoDto().getName());
                if (hasTape) {
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.tape.type"));
                    // The tape count is taken with String.valueOf, so a missing value becomes the
                    // text "null" instead of an empty cell.
                    storageList.add(String.valueOf(storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.tape")));
                    if (hasLoc)
                        storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.tape.location"));
                } else if (hasAwsStorage) {
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.type"));
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.used"));
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("aws.service.reporting.pc.region"));
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("aws.service.reporting.storage.bucket"));
                } else if (hasRepository) {
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.status"));
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.free"));
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.used"));
                    if (hasBackblazeStorage || hasAzureBlobStorage || hasS3CompatibleStorage) {
                        storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.type"));
                        storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.account"));
                    }
                    if (rpSupportSavingSpace)
                        storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.saving.space"));
                    if (hasBucketInfo) storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.bucket"));
                    if (hasAzureBlobStorage)
                        storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.container"));
                } else if (storageInfoDtos.size() > 0) {
                    storageList.add((String) storageInfoDto.getReportJobGeneralInfoDto().getProperties().get("service.reporting.storage.free"));
                }
                String[] storageRows = storageList.toArray(new String[0]);
                reportJobRunCsvInfoDto.getRows().add(storageRows);
            }

            // Copies the rows into a plain list that is paired with the header count.
            final List<String[]> rows = new ArrayList<>(reportJobRunCsvInfoDto.getRows());
            // A single block with its column count; toCsvDataDto advances its offset by this count
            // after the block, so with one block every row starts at offset 0.
            records.add(new ImmutablePair<>(headers.length, rows));

            return new ImmutablePair<>(headers, records);

        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Converts one JobInfoDto into the report DTO: localized main properties for the summary row,
     * one property map per job object, converted storage entries and site recovery action details.
     * Object summaries, integrations and folders are fetched per call, so the cost grows with the
     * number of objects and storages.
     */
    private ReportJobInfoDto collectReportJobInfo(JobInfoDto ji, DateTimeZone clientZone) throws
            JobSummaryServiceException, StorageFolderServiceException, MalformedURLException, ReportingServiceException {
        boolean isSiteRecovery = ji.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
        // A RUN run type marks a real site recovery; other run types are treated as tests, and
        // only those are checked against the recovery time objective below.
        boolean isRunSiteRecovery = isSiteRecovery
                && ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType());
        ReportJobInfoDto dto = new ReportJobInfoDto();
        // The prefix is prepended to the failed and stopped message keys so each hypervisor type
        // can have its own wording.
        String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(ji.getHvType());
        // Set only for non-site-recovery runs with a verified object; it decides whether
        // verification columns, verification values and screenshot links are produced.
        boolean hasVmVerification = false;
        dto.setJobType(ji.getJobType());
        dto.setId(ji.getId());
        dto.setJobName(ji.getName());
        String lrFinishDate = null;
        // Without a last run, only the "no runs" status is stored, no verification is checked, and
        // the object, storage and action sections are still built.
        if (ji.isHasLastRun()) {
            String lrStatus;
            // Waiting, running and OK states all read as success; failed and stopped states are
            // formatted with four counts, action counts for site recovery and VM counts otherwise;
            // any other state reads as not available.
            switch (ji.getLrState()) {
                case WAITING_DEMAND:
                case WAITING_SCHEDULE:
                case RUNNING:
                case OK:
                    lrStatus = Lang.get("service.reporting.success");
                    break;
                case FAILED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.csv.reporting.failed",
                                ji.getLrActionSucceed(),
                                ji.getLrActionFailed(),
                                ji.getLrActionStopped(),
                                ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.csv.reporting.failed", ji.getLrVmOk(),
                                ji.getLrVmFailed(),
                                ji.getLrVmStopped(),
                                ji.getLrVmSkipped());
                    }
                    break;
                case STOPPED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped",
                                ji.getLrActionSucceed(),
                                ji.getLrActionFailed(),
                                ji.getLrActionStopped(),
                                ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped", ji.getLrVmOk(),
                                ji.getLrVmFailed(),
                                ji.getLrVmStopped(),
                                ji.getLrVmSkipped());
                    }
                    break;
                default:
                    lrStatus = Lang.get("common.na");
                    break;
            }
            // Insertion order is kept, which is the order the properties are put below.
            Map<Object, Object> mainProps = new LinkedHashMap<>();
            // A missing priority becomes the localized not-available text, so lrJobPriority is
            // never null after this line.
            String lrJobPriority = ji.getLrJobPriority() == null ? Lang.get("common.na") : String.valueOf(ji.getLrJobPriority());
            // A last run is expected to have a start date; the finish date may be missing and then
            // shows as not available.
            String lrStartDate = RenderingUtils.prettyDate(ji.getLrDate().withZone(clientZone), LocaleUtils.getTimestampFormat3());
            // lrFinishDate also feeds the screenshot name for each object further down.
            lrFinishDate = ji.getLrFinishDate() == null ? Lang.get("common.na")
                    : RenderingUtils.prettyDate(ji.getLrFinishDate().withZone(clientZone),
                    LocaleUtils.getTimestampFormat3());
            // Computed once and shared by both branches below.
            String durationStr = createJobReportOperation.getDurationStr(ji.getLrDurationMs());
            // Regular jobs put status, priority, optional verification, start, finish, transfer
            // and duration; site recovery jobs put run type, status, start, finish, duration,
            // optional priority and an optional RTO verdict.
            if (!isSiteRecovery) {
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                // Verification counts only when some object has a verification state and the job's
                // verification type is not NONE; one such object is enough.
                for (JobObjectInfoDto joDto : ji.getObjects()) {
                    if (joDto.getVerificationState() != null && !ApiConstants.VM_VERIFICATION_TYPE.NONE.equals(ji.getVmVerificationType())) {
                        hasVmVerification = true;
                        break;
                    }
                }
                // The job-level verification text goes under the boot or the screenshot key
                // depending on the job's verification type, so at most one of the two is set.
                if (hasVmVerification) {
                    String lastVerification = createJobReportOperation.getJobVerificationStatus(ji, true);
                    if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put(LR_BOOT_VERIFICATION, lastVerification);
                    } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put(LR_SCREENSHOT_VERIFICATION, lastVerification);
                    }
                }
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(ji.getLrData(), ji.getLrSpeed());
                mainProps.put(LR_AVERAGE_SPEED, transferredAndAvgSpeedStr);
                mainProps.put(LR_DURATION, durationStr);
            } else {
                // The run type label is stored under its own key; collectDataForJob reads only the
                // shared keys, so this value does not appear in the CSV row.
                String siteRecoveryRunType = ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType())
                        ? Lang.get("service.reporting.site.recovery.run.type.run")
                        : Lang.get("service.reporting.site.recovery.run.type.test");
                mainProps.put("service.reporting.site.recovery.run.type", siteRecoveryRunType);
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                mainProps.put(LR_DURATION, durationStr);
                // Priority is shown only when the run's actions support job priority.
                if (SiteRecoveryActionUtils.hasActionSupportJobPriority(ji.getActions()) && lrJobPriority != null) {
                    mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                }
                // Only test runs with an RTO get a verdict. The RTO becomes milliseconds (hours
                // times 3,600,000, otherwise minutes times 60,000) and is compared with the run
                // duration. Example: an RTO of 2 hours is 7,200,000 ms, so a 5,400,000 ms run
                // passes and an 8,000,000 ms run fails.
                if (!isRunSiteRecovery && ji.getLrRecoveryTimeObjective() != null) {
                    Integer lrRecoveryTimeObjective = ji.getLrRecoveryTimeObjective();
                    String rtoTimeStr;
                    long rtoDurationMs;
                    if (ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.HOUR.equals(ji.getLrRecoveryTimeObjectiveType())) {
                        rtoTimeStr = Lang.get("service.rendering.E_HR", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 60 * 1000;
                    } else {
                        rtoTimeStr = Lang.get("service.rendering.E_MIN", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 1000;
                    }
                    String rtoStr;
                    // A duration exactly equal to the RTO counts as passed.
                    if (ji.getLrDurationMs() <= rtoDurationMs) {
                        rtoStr = Lang.get("service.reporting.site.recovery.rto.passed.pattern", rtoTimeStr);
                    } else {
                        rtoStr = Lang.get("service.reporting.site.recovery.rto.failed.pattern", rtoTimeStr);
                    }
                    mainProps.put("service.reporting.site.recovery.rto", rtoStr);
                }
            }
            dto.setMainProps(mainProps);
        } else {
            String lrStatus = Lang.get("service.reporting.no.runs");
            dto.setMainProps(CollectionUtils.map(LR_STATUS, lrStatus));
        }
        List<ReportVmInfoDto> sourceVms = new ArrayList<>(4);
        List<JobObjectInfoDto> jobObjects = ji.getObjects();
        // The folder is looked up only when verification is on, so screenshotDir is null exactly
        // when no screenshot links are built.
        File screenshotDir = hasVmVerification
                ? storageFolderService.getFolder("screenshot-data")
                : null;
        // The integration is chosen by the job's hypervisor type and is used for every object of
        // this job; storages below look up their own integration by the storage's type.
        ReportingIntegration reportingIntegration = integrationLocatorService.getIntegrations(ReportingIntegration.class).get(DtoHelperService.convertTo(CommonConstants.HvType.class, ji.getHvType()));
        for (JobObjectInfoDto joDto : jobObjects) {
            Map<String, Object> properties = new LinkedHashMap<>(5);
            // Source and target summaries are fetched per object for its last-run step.
            JobObjectSummary joSummaryDto = jobSummaryService.getSummaryInfo(ji.getVid(), joDto.getVid(), joDto.getLrStepVid());
            MappedItem sourceDto = joSummaryDto.getSource();
            MappedItem targetDto = joSummaryDto.getTarget();
            String runStr = com.company.product.services.i18n.RenderingUtils.getRunStateDescription(joDto.getLrState());
            // Icon name and position come from the source item's vid, subtype and the object's
            // last-run state, with the icon name resolved by the integration.
            Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getIconAndPos(com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, sourceDto.getVid(), sourceDto.getSubType(), joDto.getLrState(), reportingIntegration::getIconNameFor);
            properties.put("service.reporting.vm.last.run", runStr);
            String durationStr = createJobReportOperation.getDurationStr(joDto.getLrDuration());
            String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(joDto.getLrDataTransferredUncompressed(), joDto.getLrSpeed());
            String bandwidthLimit = createJobReportOperation.getBandwidthLimitStr(joDto.getLrBandwidthLimit());
            properties.put("service.reporting.transferred.and.average.speed", transferredAndAvgSpeedStr);
            properties.put("service.reporting.duration", durationStr);
            // Bandwidth and transport mode are put only when the integration supports them, so the
            // matching CSV columns exist only for such jobs.
            if(reportingIntegration.isBandwidthLimitSupported()) properties.put("service.reporting.bandwidth.limit", bandwidthLimit);
            if(reportingIntegration.isTransportModeSupported(ji.getJobType(), joDto))
                properties.put("service.reporting.transport.mode", createJobReportOperation.getTransportModesStr(joDto.getLrTransporterModes()));

            // The per-object verification text also takes into account whether the source is a
            // template.
            if (hasVmVerification) {
                boolean isVmTemplate = reportingIntegration.isSourceVmTemplate(joDto);
                String verificationStr = createJobReportOperation.getVmVerificationStatus(
                        joDto.getLrState(), joDto.getVerificationState(), true, isVmTemplate);
                if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put("service.reporting.vm.verification.boot", verificationStr);
                } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put("service.reporting.vm.verification.screenshot", verificationStr);
                }
            }
            properties.put("service.reporting.vm.source", createJobReportOperation.renderPathValue(sourceDto));
            properties.put("service.reporting.vm.target", createJobReportOperation.renderPathValue(targetDto));
            // By Java precedence this reads as (target timestamp set and state set) or state
            // FAILED; when true the target's last savepoint is used, otherwise the source's.
            DateTime lastSavePoint = null != targetDto.getLastSavepointTimestamp() && null != joDto.getLrState() || ApiConstants.JOB_OBJECT_STATE.FAILED == joDto.getLrState() ? targetDto.getLastSavepointTimestamp() : sourceDto.getLastSavepointTimestamp();
            // Recovery points and backup type are filled only for replication, backup and backup
            // copy jobs; other job types leave both properties out.
            if (ApiConstants.JOB_TYPE.REPLICATION == ji.getJobType()
                    || ApiConstants.JOB_TYPE.BACKUP == ji.getJobType()
                    || ApiConstants.JOB_TYPE.BACKUP_COPY == ji.getJobType()) {
                // Assumes the target item is a MappedItemDto so its parent vid can be read; the
                // parent decides whether a backup type is shown or a dash is used.
                boolean showBackupType = createJobReportOperation.showBackupType(((MappedItemDto)targetDto).getParentVid());
                String recPointsStr;
                String lastPointBackupTypeStr;
                // A count with a date needs both a savepoint time and a positive savepoint count;
                // otherwise the empty text is used, with "no data" or a dash as backup type.
                if (null != lastSavePoint && targetDto.getSavepointCount() > 0) {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.pattern",
                            targetDto.getSavepointCount(), RenderingUtils.prettyDate(lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat9()));
                    lastPointBackupTypeStr = showBackupType ? targetDto.getLocalizedLastSavepointBackupType() : "-";
                } else {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.empty");
                    lastPointBackupTypeStr = showBackupType ? Lang.get("service.reporting.no.data") : "-";
                }
                properties.put("service.reporting.vm.rec.points", recPointsStr);

                // A null localized backup type leaves the key out, so that object's backup-type
                // cell stays empty.
                if (lastPointBackupTypeStr != null) {
                    properties.put("service.reporting.vm.rec.last.point.backup.type", lastPointBackupTypeStr);
                }
            }
            String screenshotPath = null;
            String screenshotId = null;
            String screenshotName = null;
            // Each screenshot gets a random id and a file URL inside the screenshot folder; the
            // file is only referenced here, not opened.
            if (hasVmVerification && joDto.getScreenshotName() != null) {
                screenshotId = UUID.randomUUID().toString();
                screenshotPath = new File(screenshotDir, joDto.getScreenshotName()).toURI().toURL().toExternalForm();
                screenshotName = Lang.get("service.reporting.vm.screenshot.name", joDto.getSourceName(), lrFinishDate);
            }
            sourceVms.add(new ReportVmInfoDto(joDto.getVid(),
                    sourceDto.getName(),
                    iconInfo.getOne(),
                    iconInfo.getTwo(),
                    properties,
                    screenshotPath,
                    screenshotName,
                    screenshotId,
                    lastSavePoint, DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState())));
        }
        dto.setVmProps(sourceVms);
        // Storages map to report entries through the integration for each storage's own hypervisor
        // type; a null result is skipped.
        Collection<StorageInfoDto> storages = ji.getStorages();
        // Stays an immutable empty list when there are no storages, and collectDataForJob only
        // reads it.
        List<ReportStorageInfoDto> reportStoragesInfoDtos = Collections.emptyList();
        if (!storages.isEmpty()) {
            reportStoragesInfoDtos = new ArrayList<>();
            for (StorageInfoDto storageInfoDto : storages) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(storageInfoDto.getVid());
                ReportStorageInfoDto reportStoragesInfoDto = integrationLocatorService.getIntegrations(ReportingIntegration.class).get(typeInfo.getHvType()).getReportStorageInfo(storageInfoDto);
                if (reportStoragesInfoDto != null)
                    reportStoragesInfoDtos.add(reportStoragesInfoDto);
            }
        }
        dto.setStorages(reportStoragesInfoDtos);

        // Site recovery action executions are copied into report entries whose state is a message
        // key built from the lowercase enum name, not localized text.
        Collection<SiteRecoveryActionExecutionInfo> lrActionExecutions = ji.getLrActionExecutions();
        List<ReportSiteRecoveryActionInfo> reportSiteRecoveryActionInfos = new ArrayList<>();
        if (lrActionExecutions != null) {
            for (SiteRecoveryActionExecutionInfo actionExecution : lrActionExecutions) {
                String state = actionExecution.getState().name();
                String started = null;
                String finished = null;
                String duration = null;
                if (actionExecution.getStarted() != null) {
                    started = DatetimeUtils.getTimeFromDate(actionExecution.getStarted().toDate());
                }
                // A duration is computed only when the action has finished; unfinished actions
                // keep null finish and duration.
                if (actionExecution.getFinished() != null) {
                    finished = DatetimeUtils.getTimeFromDate(actionExecution.getFinished().toDate());
                    duration = createJobReportOperation.getDurationStr(actionExecution.getFinished().getMillis() - actionExecution.getStarted().getMillis());
                }
                ReportSiteRecoveryActionInfo reportSiteRecoveryActionInfo = new ReportSiteRecoveryActionInfo()
                        .setName(SiteRecoveryActionUtils.getActionName(actionExecution.getActionType()))
                        .setState("service.reporting.site.recovery.item.status." + state.toLowerCase())
                        .setStarted(started)
                        .setFinished(finished)
                        .setDuration(duration);

                List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions = actionExecution.getActionItemExecutions();
                // Items are attached only when the execution carries an item list, and they reuse
                // the state and time variables of the enclosing loop.
                if (actionItemExecutions != null) {
                    List<ReportSiteRecoveryActionItemInfo> reportSiteRecoveryActionItemInfos = new ArrayList<>(actionItemExecutions.size());
                    for (SiteRecoveryActionItemExecutionInfo actionItemExecution : actionItemExecutions) {
                        state = actionItemExecution.getState().name();
                        started = null;
                        finished = null;
                        duration = null;
                        if (actionItemExecution.getStarted() != null) {
                            started = DatetimeUtils.getTimeFromDate(actionItemExecution.getStarted().toDate());
                        }
                        if (actionItemExecution.getFinished() != null) {
                            finished = DatetimeUtils.getTimeFromDate(actionItemExecution.getFinished().toDate());
                            duration = createJobReportOperation.getDurationStr(actionItemExecution.getFinished().getMillis() - actionItemExecution.getStarted().getMillis());
                        }
                        ReportSiteRecoveryActionItemInfo reportSiteRecoveryActionItemInfo = new ReportSiteRecoveryActionItemInfo()
                                .setName(actionItemExecution.getItemName())
                                .setState("service.reporting.site.recovery.item.status." + state.toLowerCase())
                                .setStarted(started)
                                .setFinished(finished)
                                .setDuration(duration);
                        reportSiteRecoveryActionItemInfos.add(reportSiteRecoveryActionItemInfo);
                    }
                    reportSiteRecoveryActionInfo.setItems(reportSiteRecoveryActionItemInfos);
                }
                reportSiteRecoveryActionInfos.add(reportSiteRecoveryActionInfo);
            }
        }

        dto.setActionProps(reportSiteRecoveryActionInfos);
        return dto;
    }

    /**
     * Same conversion as for jobs, applied to the single group summary row.
     */
    private ReportCsvSourceDataDto collectInternalSummaryDataForGroup(GroupInfoDto groupInfoDto) throws ReportingServiceException {
        ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectSummaryDataForGroup(groupInfoDto);
        return toCsvDataDto(dataToExport);
    }

    /**
     * Builds one header and one value per column: the group's last-run text, then for each
     * hypervisor type each job type with a positive count, then the source VM count. Each count is
     * unboxed, so the per-type map must hold every listed job type; a missing entry throws and is
     * wrapped in ReportingServiceException.
     */
    private ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> collectSummaryDataForGroup(GroupInfoDto groupInfoDto) throws ReportingServiceException {
        try {
            List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();
            List<String> headersStr = new ArrayList<>();
            List<String> datas = new ArrayList<>();
            headersStr.add(Lang.get("service.reporting.job.run.header.group.job.last.run.info"));
            datas.add(String.valueOf(getLastRunStatus(groupInfoDto)));
            // Columns follow the iteration order of this map, so a map without a defined order can
            // reorder columns between calls.
            Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCountMap = groupInfoDto.getJobCount();
            for (ApiConstants.HvType hvType : jobCountMap.keySet()) {
                String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(hvType);
                Map<ApiConstants.JOB_TYPE, Integer> jobTypeCountMap = jobCountMap.get(hvType);
                Integer backupJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.BACKUP);
                if (backupJobCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.backup.jobs"));
                    datas.add(String.valueOf(backupJobCount));
                }
                Integer replicationJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICATION);
                if (replicationJobCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.replication.jobs"));
                    datas.add(String.valueOf(replicationJobCount));
                }
                Integer recoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_VMS);
                if (recoveryJobCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.recovery.jobs"));
                    datas.add(String.valueOf(recoveryJobCount));
                }
                Integer recoveryJobTapeCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_VMS_FROM_TAPE);
                if (recoveryJobTapeCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.recovery.tape.jobs"));
                    datas.add(String.valueOf(recoveryJobTapeCount));
                }
                Integer replicaFailoverJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICA_FAILOVER);
                if (replicaFailoverJobCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.replica.failover.jobs"));
                    datas.add(String.valueOf(replicaFailoverJobCount));
                }
                Integer realtimeReplicaFailoverJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REAL_TIME_REPLICA_FAILOVER);
                if (realtimeReplicaFailoverJobCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.realtime.replica.failover.jobs"));
                    datas.add(String.valueOf(realtimeReplicaFailoverJobCount));
                }
                Integer replicaFailbackJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICA_FAILBACK);
                if (replicaFailbackJobCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.replica.failback.jobs"));
                    datas.add(String.valueOf(replicaFailbackJobCount));
                }
                Integer flashVmBootJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.FLASH_BOOT);
                if (flashVmBootJobCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.flash.boot.jobs"));
                    datas.add(String.valueOf(flashVmBootJobCount));
                }
                // Backup copy and site recovery headers use unprefixed keys, so each hypervisor
                // type with such jobs adds a header with the same text.
                Integer backupCopyJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.BACKUP_COPY);
                if (backupCopyJobCount > 0) {
                    headersStr.add(Lang.get("service.reporting.group.backup.copy.jobs"));
                    datas.add(String.valueOf(backupCopyJobCount));
                }
                Integer siteRecoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.SITE_RECOVERY);
                if (siteRecoveryJobCount > 0) {
                    headersStr.add(Lang.get("service.reporting.group.site.recovery.jobs"));
                    datas.add(String.valueOf(siteRecoveryJobCount));
                }
                // Oracle database recovery counts reuse the prefixed recovery-jobs key, so they
                // appear under the same header text as VM recovery.
                Integer oracleDatabaseRecoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_ORACLE_DATABASE);
                if (oracleDatabaseRecoveryJobCount > 0) {
                    headersStr.add(Lang.get(hvTypePrefix + "service.reporting.group.recovery.jobs"));
                    datas.add(String.valueOf(oracleDatabaseRecoveryJobCount));
                }
            }

            // The VM count is the final column, and toCsvRow places the last element there.
            headersStr.add(Lang.get("service.reporting.group.source.vms"));
            datas.add(String.valueOf(groupInfoDto.getVmCount()));
            String[] headers = headersStr.toArray(new String[0]);
            String[] summary = datas.toArray(new String[0]);

            final List<String[]> rows = new ArrayList<>();
            rows.add(summary);
            // A single block with one row; its value count equals the header count, so toCsvRow
            // fills it left to right unchanged.
            records.add(new ImmutablePair<>(headers.length, rows));

            return new ImmutablePair<>(headers, records);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Summarises the group's last run from its OK, failed and stopped job counts: one "all"
     * message when only one count is positive, otherwise the positive counts joined by commas.
     */
    private String getLastRunStatus(GroupInfoDto gi) {
        StringBuilder lastRunStatusStr = new StringBuilder();
        if (gi.isHasLastRun()) {
            int lastRunOK = gi.getLrJobOk();
            int lastRunFailed = gi.getLrJobFailed();
            int lastRunStopped = gi.getLrJobStopped();
            String separator = ", ";
            // Example: 3 OK and none failed or stopped gives the all-OK message with 3.
            if (lastRunOK > 0 && lastRunStopped == 0 && lastRunFailed == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_OK", lastRunOK));
            } else if (lastRunFailed > 0 && lastRunOK == 0 && lastRunStopped == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED", lastRunFailed));
            } else if (lastRunStopped > 0 && lastRunOK == 0 && lastRunFailed == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_STOPPED", lastRunStopped));
            } else {
                // Mixed counts are listed as failed, stopped, OK. Example: 2 failed and 1 OK gives
                // the failed text, a comma, then the OK text, since the comma after failed is
                // added unconditionally.
                if (lastRunFailed > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED", lastRunFailed));
                    lastRunStatusStr.append(separator);
                }
                if (lastRunStopped > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_STOPPED", lastRunStopped));
                }
                // A comma before OK is added only after a stopped entry, because the failed entry
                // already ends with one.
                if (lastRunOK > 0) {
                    if (lastRunStopped > 0) {
                        lastRunStatusStr.append(separator);
                    }
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_OK", lastRunOK));
                }
            }
        } else {
            lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN5_1"));
        }
        // When the group had a last run but all three counts are zero, nothing is appended and the
        // not-available text is returned.
        return lastRunStatusStr.length() > 0 ? lastRunStatusStr.toString() : Lang.get("common.na");
    }

    /**
     * Pads each row to the header width with toCsvRow and puts the header row first. The offset
     * shifts each block by the column counts of the blocks before it; the collectors here return
     * one block, so their rows use offset 0.
     */
    private ReportCsvSourceDataDto toCsvDataDto(ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport) {
        String[] headers = dataToExport.getOne();
        List<ImmutablePair<Integer, List<String[]>>> values = dataToExport.getTwo();
        List<String[]> records = new ArrayList<>();
        int offset = 0;
        for (ImmutablePair<Integer, List<String[]>> columnCountAndRows : values) {
            List<String[]> toCsvRows = columnCountAndRows.getTwo();
            for (String[] row : toCsvRows) {
                String[] csvRow = toCsvRow(row, headers.length, offset);
                records.add(csvRow);
            }
            offset += columnCountAndRows.getOne();
        }
        // Inserting the headers at index 0 after all rows are built keeps them as the first CSV
        // line.
        records.add(0, headers);
        return new ReportCsvSourceDataDto(records);
    }

    /**
     * Creates a unique zip file in the report-data folder, using the group file pattern with the
     * given timestamp and underscores in place of characters not allowed in file names.
     */
    public File createZipFile(String timestamp) throws IOException, StorageFolderServiceException {
        String title = Lang.get("service.reporting.group.file.pattern", timestamp);
        title = RenderingUtils.renderFilename(title, "_");
        File targetDir = storageFolderService.getFolder("report-data");
        return CommonUtils.createUniqueFile(targetDir, title, ".zip");
    }

    /**
     * Spreads a row across numOfColumn cells: elements before the last fill from column offset
     * onward, and the last element goes into the final column; cells with neither stay null.
     * Example: 14 columns and a 13-element row copy 12 elements into columns 0 to 11 and put its
     * trailing null in column 13, leaving 12 empty; a 14-element row fills all 14.
     */
    private String[] toCsvRow(String[] value, int numOfColumn, int offset) {
        String[] csvRow = new String[numOfColumn];
        for (int i = 0; i < numOfColumn; i++) {
            // Stops one short of the row length, because the last element is kept for the final
            // column.
            if (i >= offset && i < value.length + offset - 1) {
                csvRow[i] = value[i - offset];
            } else if (i == numOfColumn - 1) {
                csvRow[i] = value[value.length - 1];
            }
        }
        return csvRow;
    }

    /**
     * Returns a mutable list of len nulls; zero or a negative len gives an empty list.
     */
    private List<String> addEmptyVal(int len) {
        List<String> arrRsl = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            arrRsl.add(null);
        }
        return arrRsl;
    }

    /**
     * Keeps every entry except realtime replication runs, in the original order, in a new list.
     */
    private List<JobInfoDto> ignoreRealtimeReplicationJob(List<JobInfoDto> jobInfoListAll) {
        List<JobInfoDto> result = new ArrayList<>();
        for (JobInfoDto jobInfoDto : jobInfoListAll) {
            if (jobInfoDto.getJobType() != ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION) {
                result.add(jobInfoDto);
            }
        }
        return result;
    }
}
