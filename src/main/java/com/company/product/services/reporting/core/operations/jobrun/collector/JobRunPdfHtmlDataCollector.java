/*
 * Builds PDF and HTML reports for a single job or a group of jobs. Run summaries come from the job
 * summary service, and collectReportJobInfo turns each run into a report DTO. That DTO holds a
 * localized header, main properties, per-object rows, storages, site recovery actions and alarm
 * events. For a single job, create puts either the latest run or, when both dates are given, an
 * aggregated history report into a TemplatingContext, picks a template name and hands both to the
 * report writer. For a group, create delegates to collectReportGroupInfo, which runs the same
 * per-run collector for every immediate child job and adds a last-run summary and per-type job
 * counts.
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
import com.company.product.dto.Pair;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.GetJobAlarmsRequest;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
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
import com.company.product.services.reporting.core.dto.EventDto;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportGroupInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobGeneralInfoDto;
import com.company.product.services.reporting.core.dto.ReportJobInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionInfo;
import com.company.product.services.reporting.core.dto.ReportSiteRecoveryActionItemInfo;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmInfoDto;
import com.company.product.services.reporting.core.dto.ReportVmStatsInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HtmlUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Job run PDF/HTML data collector.
 */
@Service
public class JobRunPdfHtmlDataCollector implements JobRunReportDataCollector {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    private JobSummaryService jobSummaryService;
    @Autowired
    private EventDataMiningService eventDataMiningService;
    @Autowired
    private CreateJobReportOperation createJobReportOperation;
    @Autowired
    private PdfHtmlReportWriter writer;
    @Autowired
    protected StorageFolderService storageFolderService;
    @Autowired
    protected BrandingResolver brandingResolver;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private EventService eventService;

    /**
     * Template names handed to ReportPdfHtmlSourceDataDto; TEMPLATE_JOB is also used as the
     * context variable name for the single-run report.
     */
    private static final String TEMPLATE_JOB = "job";
    private static final String TEMPLATE_JOB_HISTORY = "job-history";
    private static final String TEMPLATE_SITE_RECOVERY = "site-recovery";
    private static final String TEMPLATE_GROUP = "group";
    /**
     * The LR_ keys serve both as localization labels in mainProps and as lookup keys: create reads
     * LR_STATUS and the group collector reads LR_START, LR_FINISH and LR_STATUS back, so renaming
     * one changes both places.
     */
    private static final String LR_START = "service.reporting.job.started";
    private static final String LR_FINISH = "service.reporting.job.finished";
    private static final String LR_STATUS = "service.reporting.job.status";
    private static final String LR_JOB_PRIORITY = "service.reporting.job.priority";

    /**
     * Claims PDF and HTML output only, so this collector is chosen for exactly those two output
     * types.
     */
    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    /**
     * Single-job report. Runs are collected, filtered and reversed so index 0 is the run treated
     * as latest, and each run becomes a ReportJobInfoDto. Then either the history template or the
     * job or site recovery template is rendered. Every failure, including runtime errors, comes
     * out as ReportingServiceException.
     */
    @Override
    public CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N Long jobExecutionId,
                                          @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            // History mode needs both dates; with only one date the non-history branch runs on
            // whatever getJobInfo returns for that range.
            boolean historyMode = startDate != null && finishDate != null;
            boolean isSiteRecovery = job.isSiteRecovery();

            TemplatingContext context = new TemplatingContext();

            List<JobInfoDto> jobInfoListAll;
            // With an execution id the list holds exactly the one run built for that execution; if
            // both dates are also given, history mode still applies and aggregates that single
            // run.
            if (jobExecutionId != null) {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                jobInfoListAll = CollectionUtils.arl(jobSummaryService.createJobInfoFor(job, clientZone, jobExecution));
            } else {
                jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate);
            }

            // Realtime replication runs are dropped here. If nothing is left,
            // reportInfoList.get(0) below throws IndexOutOfBoundsException, which is wrapped into
            // ReportingServiceException.
            List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
            // Reversal makes the entry the service returned last become index 0, which is later
            // read as lastReportInfo; it also fixes the row order and the counter values used in
            // uuids and map keys.
            if (jobInfoList.size() > 1) {
                Collections.reverse(jobInfoList);
            }

            List<ReportJobInfoDto> reportInfoList = new ArrayList<>(jobInfoList.size());
            // Incremented before use, so the first run gets 1; it keeps uuids "job<id>-<counter>"
            // and history map keys distinct per run.
            int counter = 0;

            ReportGroupInfoDto historyReport = null;
            Map<Long, List<ReportJobInfoDto>> jobReportInfoMap = null;

            List<ReportVmInfoDto> reportVmInfoDtos = null;
            List<ReportVmInfoDto> reportVmTemplateInfoDtos = null;
            List<EventDto> events = null;
            long totalDuration = 0L;
            long totalDataTransferred = 0L;
            long totalSpeed = 0L;
            int jobRunOk = 0;
            int jobRunFailed = 0;
            int jobRunStopped = 0;
            int jobInfoListSize = jobInfoList.size();
            // Resolved once and shared by every run's header instead of resolving it per run.
            String logoPath = brandingResolver.getLogoPath();
            // These collections stay null outside history mode and are touched only inside
            // historyMode checks.
            if (historyMode) {
                historyReport = new ReportGroupInfoDto();
                jobReportInfoMap = new LinkedHashMap<>();
                reportVmInfoDtos = new ArrayList<>();
                reportVmTemplateInfoDtos = new ArrayList<>();
                events = new ArrayList<>();
            }
            for (JobInfoDto jobInfo : jobInfoList) {
                counter++;
                ReportJobInfoDto reportInfo = collectReportJobInfo(jobInfo, clientZone, counter, logoPath);
                if (historyMode) {
                    // Sums run over all runs; speed is summed only so it can be averaged per run
                    // below.
                    totalDuration = totalDuration + jobInfo.getLrDurationMs();
                    totalDataTransferred = totalDataTransferred + jobInfo.getLrData();
                    totalSpeed = totalSpeed + jobInfo.getLrSpeed();
                    // In history mode only OK, FAILED and STOPPED are accepted; a run in any other
                    // state, such as RUNNING or waiting, aborts the whole report, and a null state
                    // throws NullPointerException from the switch.
                    switch (jobInfo.getLrState()) {
                        case OK:
                            jobRunOk++;
                            break;
                        case FAILED:
                            jobRunFailed++;
                            break;
                        case STOPPED:
                            jobRunStopped++;
                            break;
                        default:
                            throw new FeatureNotSupportedException("unsupported state: " + jobInfo.getLrState());
                    }

                    // Each history entry holds a one-element list so it matches the list-valued
                    // map shape that the group report also uses.
                    List<ReportJobInfoDto> reportJobInfoDtos = new ArrayList<>(1);
                    reportJobInfoDtos.add(reportInfo);
                    // Long plus int is numeric addition, so for job id 100 the keys are 101, 102,
                    // 103; the LinkedHashMap keeps run order, and keys stay unique because the id
                    // is fixed and the counter grows.
                    jobReportInfoMap.put(job.getId() + counter, reportJobInfoDtos);
                    // collectReportJobInfo always sets vmProps, possibly empty, but sets template
                    // props only when at least one template object exists, hence the null check on
                    // the next line only.
                    reportVmInfoDtos.addAll(reportInfo.getVmProps());
                    if (reportInfo.getVmTemplateProps() != null) {
                        reportVmTemplateInfoDtos.addAll(reportInfo.getVmTemplateProps());
                    }
                    events.addAll(reportInfo.getEvents());
                }
                reportInfoList.add(reportInfo);
            }

            // The first element after reversal is treated as the latest run; its header,
            // processed-object text and storages head the report.
            ReportJobInfoDto lastReportInfo = reportInfoList.get(0);
            // LR_STATUS is present in every mainProps map collectReportJobInfo builds, both with
            // and without a last run, so toString here has a value to read.
            String lastRunStatus = lastReportInfo.getMainProps().get(LR_STATUS).toString();
            String fileName;
            SourceDataDto data;

            if (historyMode) {
                // Integer division gives a truncated mean: three runs totalling 10000 ms give 3333
                // ms. A single run uses its total directly, and zero runs never reach this point
                // because get(0) would already have thrown.
                String averageDuration = createJobReportOperation.getDurationStr(
                        jobInfoListSize > 1 ? (totalDuration / jobInfoListSize) : totalDuration);
                // The mean of per-run speeds, not total data divided by total time: runs at 100
                // and 300 average 200 whatever their sizes.
                long averageSpeed = jobInfoListSize > 1 ? totalSpeed / jobInfoListSize : totalSpeed;

                // Values are formatted in the client zone. The run summary passes total, ok,
                // failed and stopped counts to one pattern, so a run counted in none of them
                // cannot occur here.
                Map<Object, Object> mainProps = CollectionUtils.lmap(
                        "service.reporting.job.history.summary.start", RenderingUtils.prettyDate(
                                startDate.withZone(clientZone), LocaleUtils.getTimestampFormat3()),
                        "service.reporting.job.history.summary.end", RenderingUtils.prettyDate(
                                finishDate.withZone(clientZone), LocaleUtils.getTimestampFormat3()),
                        "service.reporting.job.history.summary.job.run", Lang.get(
                                "service.reporting.job.history.summary.job.run.value",
                                jobInfoListSize, jobRunOk, jobRunFailed, jobRunStopped),
                        "service.reporting.job.history.summary.total.transferred.and.average.speed", createJobReportOperation
                                .getTransferredAndAvgSpeedStr(totalDataTransferred, averageSpeed),
                        "service.reporting.job.history.summary.average.duration", averageDuration);
                // Stays null unless template stats are built below, and that null is passed
                // straight to setVmTemplateStats.
                List<ReportVmStatsInfoDto> reportVmTemplateStatsInfoDtos = null;
                // Stats cover only objects of the latest run, but each one is counted against the
                // objects of every run in the range.
                List<ReportVmStatsInfoDto> reportVmStatsInfoDtos = getReportVMStatsInfoDtos(clientZone, lastReportInfo.getVmProps(),
                        reportVmInfoDtos);
                // Template stats are built only when the last run had templates. Otherwise
                // null is passed to setVmTemplateStats.
                if (!reportVmTemplateInfoDtos.isEmpty() && lastReportInfo.getVmTemplateProps() != null) {
                    reportVmTemplateStatsInfoDtos = getReportVMStatsInfoDtos(clientZone, lastReportInfo.getVmTemplateProps(),
                            reportVmTemplateInfoDtos);
                }

                // The hypervisor prefix comes from the latest run, so mixed hypervisor history
                // would be labelled by that run alone.
                String jobObjectType = Lang.get(CreateJobReportOperation.getHvTypePrefix(jobInfoList.get(0).getHvType()) + "service.reporting.job.object.type", new Object[]{});

                // Header, processed objects and storages describe the latest run, while events, VM
                // stats and per-run props span all runs in the range.
                historyReport.setHeaderInfo(lastReportInfo.getHeaderInfo())
                        .setVmStats(reportVmStatsInfoDtos)
                        .setMainProps(mainProps)
                        .setJobCount(reportInfoList.size())
                        .setJobProps(jobReportInfoMap)
                        .setJobObjectType(null != jobObjectType ? jobObjectType : "")
                        .setProcessedVms(lastReportInfo.getProcessedVms())
                        .setStorages(lastReportInfo.getStorages())
                        .setEvents(events)
                        .setVmTemplateStats(reportVmTemplateStatsInfoDtos)
                        .setProcessedVmTemplates(lastReportInfo.getProcessedVmTemplates());

                // The history template gets the aggregate under historyReport and the full ordered
                // per-run list under jobProps.
                context.putVariable("historyReport", historyReport);
                context.putVariable("jobProps", reportInfoList);
                // The timestamp is the report generation time from the header, not a run time;
                // renderFilename then substitutes "_" as the replacement character.
                fileName = Lang.get("service.reporting.job.history.file.pattern", lastReportInfo.getHeaderInfo().getTimestamp());
                fileName = RenderingUtils.renderFilename(fileName, "_");

                data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_JOB_HISTORY);
            } else {
                // Only the latest run reaches the non-history templates; other runs returned for
                // the range are collected but not rendered.
                context.putVariable(TEMPLATE_JOB, lastReportInfo);

                // Site recovery jobs use their own file name pattern and template; every other job
                // type shares the plain job ones.
                String fileNamePatternKey = isSiteRecovery ?
                        "service.reporting.site.recovery.file.pattern" :
                        "service.reporting.job.file.pattern";

                fileName = Lang.get(fileNamePatternKey, lastReportInfo.getHeaderInfo().getTimestamp());
                fileName = RenderingUtils.renderFilename(fileName, "_");

                String templateName = isSiteRecovery ? TEMPLATE_SITE_RECOVERY : TEMPLATE_JOB;
                data = new ReportPdfHtmlSourceDataDto(context, templateName);
            }

            GeneratedReport report = writer.write(fileName, outputType, data);
            // Returns the latest run's status text and a count of 1, where the group path passes
            // its immediate child job count instead.
            return new CreateJobReportResponse(report, lastRunStatus, 1);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Group report for the current state only. It gathers the group summary, builds the group DTO,
     * renders the group template and returns the group's last-run status and child job count.
     */
    @Override
    public CreateJobReportResponse create(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
                                          @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {
        try {
            boolean historyMode = startDate != null && finishDate != null;
            // Supplying both dates always throws here, and the throw is wrapped into
            // ReportingServiceException by the catch below.
            if (historyMode) {
                throw new FeatureNotSupportedException("unsupported CSV format for History Job report");
            }

            TemplatingContext context = new TemplatingContext();

            // The group summary fetched here provides the status, counts and child job ids that
            // collectReportGroupInfo reads.
            GroupInfoDto groupInfo = jobSummaryService.getGroupInfoForReport(group, clientZone, true, startDate, finishDate, true);
            ReportGroupInfoDto reportInfo = collectReportGroupInfo(groupInfo, clientZone, startDate, finishDate, sendToMail);
            context.putVariable("group", reportInfo);
            String lastRunStatus = reportInfo.getLastRunStatus();
            // The count of immediate child job ids, including null ids that collectReportGroupInfo
            // skips.
            Integer lastJobCount = reportInfo.getJobCount();

            String fileName;
            // historyMode is false by this point, so the group file pattern applies, stamped with
            // the generation time.
            fileName = Lang.get(historyMode ? "service.reporting.group.history.file.pattern" : "service.reporting.group.file.pattern", reportInfo.getHeaderInfo().getTimestamp());
            fileName = RenderingUtils.renderFilename(fileName, "_");
            ReportPdfHtmlSourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_GROUP);

            GeneratedReport report = writer.write(fileName, outputType, data);
            return new CreateJobReportResponse(report, lastRunStatus, lastJobCount);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Converts one run summary into a report DTO. It builds the header and main properties, then
     * one row per job object with optional verification and screenshot data. It adds storages
     * resolved through each hypervisor's reporting integration, site recovery action rows and
     * alarm events raised during the run window.
     */
    private ReportJobInfoDto collectReportJobInfo(JobInfoDto ji, DateTimeZone clientZone, int counter, String logoPath)
            throws JobSummaryServiceException, StorageFolderServiceException, MalformedURLException, ReportingServiceException, EventServiceException {
        // Site recovery runs are split into real runs and test runs; the split decides the report
        // name, the run type label and whether the RTO line is shown.
        boolean isSiteRecovery = ji.getJobType().equals(ApiConstants.JOB_TYPE.SITE_RECOVERY);
        boolean isRunSiteRecovery = isSiteRecovery
                && ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType());

        ReportJobInfoDto dto = new ReportJobInfoDto();

        String processedVmStr = "";
        String jobType = "";

        // Prepended to localization keys so each hypervisor gets its own wording for the same
        // concept.
        String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(ji.getHvType());

        // icon sprite position: base offset per job type, shifted by status below
        int icon = 0;
        // The header timestamp is generation time in the client zone, not the run's own start or
        // finish.
        DateTime nowTz = new DateTime().withZone(clientZone);

        // Set only in the non-site-recovery branch of a run that has a last run; it later gates
        // the screenshot folder, screenshot data and per-object verification properties.
        boolean hasVmVerification = false;

        // Job types not listed in the switch below keep empty labels and a base icon of 0.
        // SITE_RECOVERY sets no processed-object text, so its processed label is empty.
        dto.setJobType(ji.getJobType());

        switch (ji.getJobType()) {
            case REPLICATION:
            case REAL_TIME_REPLICATION:
                processedVmStr = Lang.get(hvTypePrefix + "service.reporting.replicated", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replication");
                icon = 4;
                break;
            case BACKUP:
                processedVmStr = Lang.get(hvTypePrefix + "service.reporting.backedup", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.backup");
                icon = 8;
                break;
            case BACKUP_COPY:
                processedVmStr = Lang.get("service.reporting.copied", ji.getVmCount());
                jobType = Lang.get("service.reporting.type.backup.copy");
                icon = 16;
                break;
            case RECOVERY_VMS:                 //hypervisor type impact
            case RECOVERY_ORACLE_DATABASE:
                processedVmStr = Lang.get(hvTypePrefix + "service.reporting.recovered", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.recovery");
                icon = 12;
                break;
            case REPLICA_FAILOVER:
                processedVmStr = Lang.get(hvTypePrefix + "service.reporting.recovered", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replica.failover");
                icon = 28;
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                processedVmStr = Lang.get(hvTypePrefix + "service.reporting.recovered", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.realtime.replica.failover");
                icon = 28;
                break;
            case FLASH_BOOT:
                processedVmStr = Lang.get(hvTypePrefix + "service.reporting.recovered", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.flash.boot");
                icon = 34;
                break;
            case SITE_RECOVERY:
                jobType = Lang.get("service.reporting.type.site.recovery");
                icon = 24;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                processedVmStr = Lang.get(hvTypePrefix + "service.reporting.recovered", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.recovery.tape");
                icon = 4;
                break;
            case REPLICA_FAILBACK:
                processedVmStr = Lang.get(hvTypePrefix + "service.reporting.recovered", ji.getVmCount());
                jobType = Lang.get(hvTypePrefix + "service.reporting.type.replica.failback");
                icon = 28;
                break;
        }

        // Adds the status offset to the job-type base: BACKUP (8) with RED (+2) gives sprite
        // position 10. A status outside the four cases leaves the base unchanged.
        switch (ji.getStatus()) {
            case GREEN:
                icon = icon + 0;
                break;
            case YELLOW:
                icon = icon + 1;
                break;
            case RED:
                icon = icon + 2;
                break;
            case GRAY:
                icon = icon + 3;
                break;
        }

        HeaderInfoDto headerInfoDto = new HeaderInfoDto().setIconPos(icon).setTimestamp(RenderingUtils.prettyDate(
                nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3())).setLogo(logoPath).setLine1(ji.getName()).setLine2(jobType);

        // Only site recovery reports get a report name; a run type other than RUN is named as a
        // test.
        if (isSiteRecovery) {
            String reportName = Lang.get(isRunSiteRecovery
                    ? "service.reporting.site.recovery.execution.name"
                    : "service.reporting.site.recovery.test.name");

            headerInfoDto.setReportName(reportName);
        }

        // Uuid is "job<id>-<counter>", for example job 42 at counter 3 gives "job42-3"; the
        // counter keeps repeated runs of one job distinct.
        dto.setId(ji.getId()).setUuid("job" + ji.getId() + "-" + counter).setHeaderInfo(headerInfoDto);

        // Kept outside the branch because screenshot names use it later; it stays null when there
        // is no last run, and then hasVmVerification is false and no screenshot is built.
        String lrFinishDate = null;
        if (ji.isHasLastRun()) {
            String lrStatus;
            // Waiting and running states render as success. FAILED and STOPPED fill the same
            // pattern with succeeded, failed, stopped and skipped counts, taken from actions for
            // site recovery and from VMs otherwise.
            switch (ji.getLrState()) {
                case OK:
                case WAITING_DEMAND:
                case WAITING_SCHEDULE:
                case RUNNING:
                    lrStatus = Lang.get("service.reporting.success");
                    break;
                case FAILED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.failed",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.failed",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                    break;
                case STOPPED:
                    if (isSiteRecovery) {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped",
                                ji.getLrActionSucceed(), ji.getLrActionFailed(), ji.getLrActionStopped(), ji.getLrActionSkipped());
                    } else {
                        lrStatus = Lang.get(hvTypePrefix + "service.reporting.stopped",
                                ji.getLrVmOk(), ji.getLrVmFailed(), ji.getLrVmStopped(), ji.getLrVmSkipped());
                    }
                    break;
                default:
                    lrStatus = Lang.get("common.na");
                    break;
            }

            Map<Object, Object> mainProps = new LinkedHashMap<>();

            // Falls back to the N/A text, so lrJobPriority is never null after this line.
            String lrJobPriority = ji.getLrJobPriority() == null ?
                    Lang.get("common.na") : String.valueOf(ji.getLrJobPriority());
            // The start date is dereferenced without a check, so a run flagged as having a last
            // run must carry a start date; the finish date may be null and then shows N/A.
            String lrStartDate = RenderingUtils.prettyDate(ji.getLrDate().withZone(clientZone),
                    LocaleUtils.getTimestampFormat3());
            lrFinishDate = ji.getLrFinishDate() == null ?
                    Lang.get("common.na") : RenderingUtils.prettyDate(ji.getLrFinishDate().withZone(clientZone),
                    LocaleUtils.getTimestampFormat3());
            String durationStr = createJobReportOperation.getDurationStr(ji.getLrDurationMs());

            // Insertion order is kept by the LinkedHashMap: status, priority, optional
            // verification, start, finish, transferred and speed, duration.
            if (!isSiteRecovery) {
                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_JOB_PRIORITY, lrJobPriority);

                // Verification counts as present once any object has a verification state and the
                // job type is not NONE. A null job verification type also passes, and then neither
                // label below matches, yet screenshots are still prepared.
                for (JobObjectInfoDto joDto : ji.getObjects()) {
                    if (joDto.getVerificationState() != null
                            && !ApiConstants.VM_VERIFICATION_TYPE.NONE.equals(ji.getVmVerificationType())) {
                        hasVmVerification = true;
                        break;
                    }
                }

                if (hasVmVerification) {
                    String lastVerification = createJobReportOperation.getJobVerificationStatus(ji, false);
                    // Only boot and screenshot verification add a job-level property; any other
                    // non-NONE type adds none here.
                    if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put("service.reporting.vm.verification.boot", lastVerification);
                    } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                        mainProps.put("service.reporting.vm.verification.screenshot", lastVerification);
                    }
                }

                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(ji.getLrData(), ji.getLrSpeed());
                mainProps.put("service.reporting.transferred.and.average.speed", transferredAndAvgSpeedStr);
                mainProps.put("service.reporting.duration", durationStr);
            } else {
                // Site recovery puts run type first, then status, dates and duration, and adds
                // priority and RTO only when they apply.
                String siteRecoveryRunType = ApiConstants.SITE_RECOVERY_RUN_TYPE.RUN.equals(ji.getLrSiteRecoveryRunType())
                        ? Lang.get("service.reporting.site.recovery.run.type.run")
                        : Lang.get("service.reporting.site.recovery.run.type.test");

                mainProps.put("service.reporting.site.recovery.run.type", siteRecoveryRunType);

                mainProps.put(LR_STATUS, lrStatus);
                mainProps.put(LR_START, lrStartDate);
                mainProps.put(LR_FINISH, lrFinishDate);
                mainProps.put("service.reporting.duration", durationStr);

                // Priority appears only when at least one configured action supports it.
                if (SiteRecoveryActionUtils.hasActionSupportJobPriority(ji.getActions()) &&
                        null != lrJobPriority) {
                    mainProps.put(LR_JOB_PRIORITY, lrJobPriority);
                }

                // The RTO verdict is shown only for test runs that have an objective set.
                if (!isRunSiteRecovery && ji.getLrRecoveryTimeObjective() != null) {
                    Integer lrRecoveryTimeObjective = ji.getLrRecoveryTimeObjective();

                    String rtoTimeStr;
                    long rtoDurationMs;
                    // Any type other than HOUR, null included, is read as minutes. The product is
                    // computed in int before widening to long, so it is exact only up to 596 hours
                    // or 35791 minutes; 2 hours gives 7,200,000 ms.
                    if (ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.HOUR.equals(ji.getLrRecoveryTimeObjectiveType())) {
                        rtoTimeStr = Lang.get("service.rendering.E_HR", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 60 * 1000;
                    } else {
                        rtoTimeStr = Lang.get("service.rendering.E_MIN", lrRecoveryTimeObjective);
                        rtoDurationMs = lrRecoveryTimeObjective * 60 * 1000;
                    }

                    String rtoStr;
                    // Equality passes: with an RTO of 30 minutes (1,800,000 ms), a run lasting
                    // exactly 1,800,000 ms is reported as passed.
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
            // Without a last run the map holds only the status, which is why the group collector
            // falls back to not-executed texts for start and finish.
            String lrStatus = Lang.get("service.reporting.no.runs");
            dto.setMainProps(CollectionUtils.map(LR_STATUS, lrStatus));
        }

        // The processed-object label is dropped when there are no VMs. The template label always
        // uses the vmware-prefixed key, whatever the hypervisor type.
        dto.setProcessedVms(ji.getVmCount() > 0 ? processedVmStr : null);
        dto.setProcessedVmTemplates(ji.getVmTemplateCount() > 0 ? Lang.get("vmware.service.reporting.template.backedup") : null);

        List<ReportVmInfoDto> sourceVms = new ArrayList<>(4);
        List<ReportVmInfoDto> sourceVmTemplates = new ArrayList<>(4);
        List<JobObjectInfoDto> jobObjects = ji.getObjects();
        // The screenshot folder is looked up only when verification is present, so jobs without
        // verification skip this storage call.
        File screenshotDir = hasVmVerification ? storageFolderService.getFolder("screenshot-data") : null;

        // The integration is looked up by the job's hypervisor type converted to
        // CommonConstants.HvType; it is dereferenced below without a check, so one must be
        // registered for every hypervisor type that reaches here.
        ReportingIntegration reportingIntegration =
                integrationLocatorService.getIntegrations(ReportingIntegration.class).get(DtoHelperService.convertTo(CommonConstants.HvType.class, ji.getHvType()));

        // One summary call per job object; each row's properties keep insertion order for the
        // template.
        for (JobObjectInfoDto joDto : jobObjects) {
            Map<String, Object> properties = new LinkedHashMap<>(5);
            // Source and target come from the object's summary at its last run step, and both are
            // dereferenced below without null checks.
            JobObjectSummary joSummaryDto = jobSummaryService.getSummaryInfo(ji.getVid(), joDto.getVid(), joDto.getLrStepVid());
            MappedItem sourceDto = joSummaryDto.getSource();
            MappedItem targetDto = joSummaryDto.getTarget();
            String runStr = getLrStateJobObjectDescription(joDto.getLrState());

            // The icon name comes from the integration callback and is combined with the object's
            // last-run state to pick the icon and its sprite position.
            Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getIconAndPos(
                    com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, sourceDto.getVid(), sourceDto.getSubType(),
                    joDto.getLrState(), reportingIntegration::getIconNameFor);
            properties.put("service.reporting.vm.last.run", runStr);

            String durationStr = createJobReportOperation.getDurationStr(joDto.getLrDuration());
            String transferredAndAvgSpeedStr = createJobReportOperation.getTransferredAndAvgSpeedStr(joDto.getLrDataTransferredUncompressed(), joDto.getLrSpeed());
            String bandwidthLimit = createJobReportOperation.getBandwidthLimitStr(joDto.getLrBandwidthLimit());

            properties.put("service.reporting.transferred.and.average.speed", transferredAndAvgSpeedStr);
            properties.put("service.reporting.duration", durationStr);
            // Bandwidth limit and transport mode rows appear only when the hypervisor's
            // integration reports support for them, the latter per job type and object.
            if (reportingIntegration.isBandwidthLimitSupported()) {
                properties.put("service.reporting.bandwidth.limit", bandwidthLimit);
            }

            if (reportingIntegration.isTransportModeSupported(ji.getJobType(), joDto)) {
                properties.put("service.reporting.transport.mode", createJobReportOperation.getTransportModesStr(joDto.getLrTransporterModes()));
            }

            // Per-object verification text reuses the job-level type check, so only boot and
            // screenshot types produce a row.
            if (hasVmVerification) {
                boolean isVmTemplate = reportingIntegration.isSourceVmTemplate(joDto);
                String verificationStr = createJobReportOperation.getVmVerificationStatus(joDto.getLrState(), joDto.getVerificationState(), false, isVmTemplate);

                if (ApiConstants.VM_VERIFICATION_TYPE.BOOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put("service.reporting.vm.verification.boot", verificationStr);
                } else if (ApiConstants.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION.equals(ji.getVmVerificationType())) {
                    properties.put("service.reporting.vm.verification.screenshot", verificationStr);
                }
            }

            properties.put("service.reporting.vm.source", createJobReportOperation.renderPathValue(sourceDto));
            properties.put("service.reporting.vm.target", createJobReportOperation.renderPathValue(targetDto));

            // && binds tighter than ||. The target timestamp is used when it exists and the state
            // is non-null, or whenever the state is FAILED even if that timestamp is null.
            // Otherwise the source timestamp is used, for example a target timestamp with a null
            // state.
            DateTime lastSavePoint =
                    ((null != targetDto.getLastSavepointTimestamp()) && (null != joDto.getLrState())
                            || (ApiConstants.JOB_OBJECT_STATE.FAILED == joDto.getLrState())
                    ) ? targetDto.getLastSavepointTimestamp() : sourceDto.getLastSavepointTimestamp();
            // Recovery point rows apply only to replication, backup and backup copy; the cast
            // assumes those targets are MappedItemDto instances and throws ClassCastException
            // otherwise.
            if (ApiConstants.JOB_TYPE.REPLICATION == ji.getJobType() || ApiConstants.JOB_TYPE.BACKUP == ji.getJobType() ||
                ApiConstants.JOB_TYPE.BACKUP_COPY == ji.getJobType()) {
                boolean showBackupType = createJobReportOperation.showBackupType(((MappedItemDto) targetDto).getParentVid());
                String recPointsStr = "";
                String lastPointBackupTypeStr = null;
                // Points are listed only with both a save point and a positive count. Otherwise
                // the empty text is used, plus a no-data backup type when backup types are shown.
                if ((null != lastSavePoint) && (targetDto.getSavepointCount() > 0)) {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.pattern", targetDto.getSavepointCount(), RenderingUtils.prettyDate(
                            lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat9()));
                    lastPointBackupTypeStr = showBackupType ? targetDto.getLocalizedLastSavepointBackupType() : null;
                } else {
                    recPointsStr = Lang.get("service.reporting.vm.rec.points.empty");
                    lastPointBackupTypeStr = showBackupType ? Lang.get("service.reporting.no.data") : null;
                }
                properties.put("service.reporting.vm.rec.points", recPointsStr);
                if (lastPointBackupTypeStr != null) {
                    properties.put("service.reporting.vm.rec.last.point.backup.type", lastPointBackupTypeStr);
                }
            }

            String screenshotPath = null;
            String screenshotId = null;
            String screenshotName = null;

            // The screenshot id is a fresh random UUID per report generation. The path is a file
            // URL under the screenshot folder, and the caption pairs the source name with the
            // run's finish text.
            if (hasVmVerification && joDto.getScreenshotName() != null) {
                screenshotId = UUID.randomUUID().toString();
                screenshotPath = new File(screenshotDir, joDto.getScreenshotName()).toURI().toURL().toExternalForm();
                screenshotName = Lang.get("service.reporting.vm.screenshot.name", joDto.getSourceName(), lrFinishDate);
            }

            // Templates and ordinary VMs go to separate lists; the integration decides which,
            // using the same check as for verification.
            if (reportingIntegration.isSourceVmTemplate(joDto)) {
                sourceVmTemplates.add(new ReportVmInfoDto(joDto.getVid(), sourceDto.getName(), iconInfo.getOne(), iconInfo.getTwo(), properties,
                        screenshotPath, screenshotName, screenshotId, lastSavePoint, DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState())));
            } else {
                sourceVms.add(new ReportVmInfoDto(joDto.getVid(), sourceDto.getName(), iconInfo.getOne(), iconInfo.getTwo(), properties,
                        screenshotPath, screenshotName, screenshotId, lastSavePoint, DtoHelperService.convertTo(ReportVmInfoDto.STATE.class, joDto.getLrState())));
            }
        }
        // Always set, possibly empty; the history aggregation in create relies on this being
        // non-null.
        dto.setVmProps(sourceVms);

        Map<Object, Object> vmInfoMap = new LinkedHashMap<>();
        Map<Object, Object> vmTemplateInfoMap = new LinkedHashMap<>();
        // Each map gets an entry only when its list is non-empty, keyed by the section label the
        // template shows.
        if (!sourceVms.isEmpty()) {
            vmInfoMap.put(processedVmStr, sourceVms);
        }
        if (!sourceVmTemplates.isEmpty()) {
            vmTemplateInfoMap.put(Lang.get("vmware.service.reporting.template.backedup"), sourceVmTemplates);
            // Template props are set only here, so a run without template objects leaves them
            // unset, which create checks before aggregating.
            dto.setVmTemplateProps(sourceVmTemplates);
        }

        dto.setVmInfoProps(vmInfoMap);
        dto.setVmTemplateInfoProps(vmTemplateInfoMap);

        // isEmpty is called directly, so the run's storage collection must be non-null; with no
        // storages an immutable empty list is stored.
        Collection<StorageInfoDto> storages = ji.getStorages();
        List<ReportStorageInfoDto> reportStoragesInfoDtos = Collections.emptyList();

        if (!storages.isEmpty()) {
            reportStoragesInfoDtos = new ArrayList<>();
            for (StorageInfoDto storageInfoDto : storages) {
                // The integration is chosen by the hypervisor type decoded from each storage's
                // vid, which may differ from the job's; null results are skipped.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(storageInfoDto.getVid());
                ReportStorageInfoDto reportStoragesInfoDto = integrationLocatorService.getIntegrations(ReportingIntegration.class)
                        .get(typeInfo.getHvType()).getReportStorageInfo(storageInfoDto);

                if (reportStoragesInfoDto != null) {
                    reportStoragesInfoDtos.add(reportStoragesInfoDto);
                }
            }
        }
        dto.setStorages(reportStoragesInfoDtos);

        // Action and item rows share one scheme. A duration is computed only when finished is set,
        // and then started is dereferenced too, so a finished action must have a start time. The
        // lowercased enum constant name is appended to the status key prefix.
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

                if (actionExecution.getFinished() != null) {
                    finished = DatetimeUtils.getTimeFromDate(actionExecution.getFinished().toDate());
                    duration = createJobReportOperation
                            .getDurationStr(actionExecution.getFinished().getMillis() - actionExecution.getStarted().getMillis());
                }

                ReportSiteRecoveryActionInfo reportSiteRecoveryActionInfo = new ReportSiteRecoveryActionInfo()
                        .setName(SiteRecoveryActionUtils.getActionName(actionExecution.getActionType()))
                        .setState("service.reporting.site.recovery.item.status." + state.toLowerCase())
                        .setStarted(started)
                        .setFinished(finished)
                        .setDuration(duration);

                List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions =
                        actionExecution.getActionItemExecutions();
                // Items are attached only when the action carries an item list; otherwise the
                // action row has no items set.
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
                            duration = createJobReportOperation
                                    .getDurationStr(
                                            actionItemExecution.getFinished().getMillis() - actionItemExecution.getStarted().getMillis());
                        }

                        ReportSiteRecoveryActionItemInfo reportSiteRecoveryActionItemInfo =
                                new ReportSiteRecoveryActionItemInfo()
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

        // Always set; for jobs without action executions the list is empty.
        dto.setActionProps(reportSiteRecoveryActionInfos);

        // Events for this run's time window only; see collectEvents for when the list stays empty.
        dto.setEvents(collectEvents(ji, clientZone));

        return dto;
    }

    /**
     * Group report DTO. It builds the header from the group status, a last-run summary text,
     * per-hypervisor job-type counts, and per-run DTOs and general rows for each child job. The
     * child jobs' storages are sorted and deduplicated.
     */
    public ReportGroupInfoDto collectReportGroupInfo(GroupInfoDto gi, DateTimeZone clientZone, @N DateTime startDate, @N
            DateTime finishDate, boolean sendToMail) throws JobSummaryServiceException, MalformedURLException, StorageFolderServiceException,
            ReportingServiceException, EventServiceException {
        ReportGroupInfoDto dto = new ReportGroupInfoDto();
        DateTime nowTz = new DateTime().withZone(clientZone);

        // Unlike a job header, the group icon has no job-type base, only the status offset 0 to 3;
        // any other status keeps 0.
        int icon = 0;
        switch (gi.getStatus()) {
            case GREEN:
                icon = 0;
                break;
            case YELLOW:
                icon = 1;
                break;
            case RED:
                icon = 2;
                break;
            case GRAY:
                icon = 3;
                break;
        }

        HeaderInfoDto headerInfoDto = new HeaderInfoDto().setIconPos(icon).setTimestamp(RenderingUtils.prettyDate(
                nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3())).setLogo(
                brandingResolver.getLogoPath()).setLine1(gi.getName() == null ? Lang.get("service.reporting.overview.group.name") : gi.getName()).setLine2(Lang.get("service.reporting.type.group"));
        dto.setHeaderInfo(headerInfoDto);

        StringBuilder lastRunStatusStr = new StringBuilder();

        // Unmixed results use the all-OK, all-failed or all-stopped text. Mixed ones join failed,
        // stopped, ok with ", ": ok=3 failed=1 stopped=2 gives failed, stopped, ok; ok=3 failed=1
        // stopped=0 gives failed, ok. All zeros append nothing and end as N/A.
        if (gi.isHasLastRun()) {
            int lastRunOK = gi.getLrJobOk();
            int lastRunFailed = gi.getLrJobFailed();
            int lastRunStopped = gi.getLrJobStopped();
            String separator = ", ";

            if (lastRunOK > 0 && lastRunStopped == 0 && lastRunFailed == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_OK", lastRunOK));
            } else if (lastRunFailed > 0 && lastRunOK == 0 && lastRunStopped == 0) {
                // sendToMail picks the plain variant of the failure text; otherwise the .HTML
                // variant of the key is used.
                if (sendToMail) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED", lastRunFailed));
                } else {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_FAILED.HTML", lastRunFailed));
                }
            } else if (lastRunStopped > 0 && lastRunOK == 0 && lastRunFailed == 0) {
                lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_ALL_STOPPED", lastRunStopped));
            } else {
                if (lastRunFailed > 0) {
                    if (sendToMail) { // send by email
                        lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED", lastRunFailed));
                    } else {
                        lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_FAILED.HTML", lastRunFailed));
                    }
                    lastRunStatusStr.append(separator);
                }
                if (lastRunStopped > 0) {
                    lastRunStatusStr.append(Lang.get("service.reporting.group.LAST_RUN_STOPPED", lastRunStopped));
                }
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
        dto.setLastRunStatus(lastRunStatusStr.length() > 0 ? lastRunStatusStr.toString() : Lang.get("common.na"));

        Map<Object, Object> mainProps = new LinkedHashMap<>();

        // Each count is unboxed before comparing, so every listed job type must be present in each
        // inner map or a NullPointerException aborts the report.
        Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCountMap = gi.getJobCount();
        for (ApiConstants.HvType hvType : jobCountMap.keySet()) {
            String hvTypePrefix = CreateJobReportOperation.getHvTypePrefix(hvType);
            Map<ApiConstants.JOB_TYPE, Integer> jobTypeCountMap = jobCountMap.get(hvType);
            Integer backupJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.BACKUP);
            if (backupJobCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.backup.jobs", backupJobCount);
            }

            Integer replicationJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICATION);
            if (replicationJobCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.replication.jobs", replicationJobCount);
            }

            Integer recoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_VMS);
            if (recoveryJobCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.recovery.jobs", recoveryJobCount);
            }

            Integer recoveryJobTapeCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_VMS_FROM_TAPE);
            if (recoveryJobTapeCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.recovery.tape.jobs", recoveryJobTapeCount);
            }

            Integer replicaFailoverJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICA_FAILOVER);
            if (replicaFailoverJobCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.replica.failover.jobs", replicaFailoverJobCount);
            }

            Integer realtimeReplicaFailoverJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REAL_TIME_REPLICA_FAILOVER);
            if (realtimeReplicaFailoverJobCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.realtime.replica.failover.jobs", realtimeReplicaFailoverJobCount);
            }

            Integer replicaFailbackJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.REPLICA_FAILBACK);
            if (replicaFailbackJobCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.replica.failback.jobs", replicaFailbackJobCount);
            }

            Integer flashVmBootJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.FLASH_BOOT);
            if (flashVmBootJobCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.flash.boot.jobs", flashVmBootJobCount);
            }

            // Backup copy and site recovery keys have no hypervisor prefix, so with several
            // hypervisor types the last type iterated overwrites the earlier counts.
            Integer backupCopyJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.BACKUP_COPY);
            if (backupCopyJobCount > 0) {
                mainProps.put("service.reporting.group.backup.copy.jobs", backupCopyJobCount);
            }

            Integer siteRecoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.SITE_RECOVERY);
            if (siteRecoveryJobCount > 0) {
                mainProps.put("service.reporting.group.site.recovery.jobs", siteRecoveryJobCount);
            }

            // Uses the same key as RECOVERY_VMS, so when both are positive this count replaces the
            // earlier value in mainProps.
            Integer oracleDatabaseRecoveryJobCount = jobTypeCountMap.get(ApiConstants.JOB_TYPE.RECOVERY_ORACLE_DATABASE);
            if (oracleDatabaseRecoveryJobCount > 0) {
                mainProps.put(hvTypePrefix + "service.reporting.group.recovery.jobs", oracleDatabaseRecoveryJobCount);
            }
        }
        // Added after the per-type counts, so the source VM count is the last property.
        mainProps.put("service.reporting.group.source.vms", gi.getVmCount());

        dto.setMainProps(mainProps);

        // Counts every child id, including nulls that the loop below skips and jobs whose runs are
        // filtered to nothing.
        int jobCount = gi.getImmediateChildJobIds().length;
        dto.setJobCount(jobCount);
        // A HashMap, so iteration by job id is unordered here, unlike jobGeneralInfoList, which
        // keeps child order.
        Map<Long, List<ReportJobInfoDto>> jobReportInfoMap = new HashMap<>(jobCount);
        List<ReportJobGeneralInfoDto> jobGeneralInfoList = new ArrayList<>(jobCount);
        // Shared across all child jobs so run uuids stay unique within the whole group report.
        int counter = 0;

        List<ReportStorageInfoDto> storageInfoDtos = new ArrayList<>();
        String logoPath = brandingResolver.getLogoPath();
        for (Long jobId : gi.getImmediateChildJobIds()) {
            if (jobId != null) {
                Job job = gr.get(Job.class, jobId);
                // Both dates are null on the path from create, so the run list is whatever
                // getJobInfo returns without a range.
                List<JobInfoDto> jobInfoListAll = jobSummaryService.getJobInfo(job, clientZone, startDate, finishDate);
                List<JobInfoDto> jobInfoList = ignoreRealtimeReplicationJob(jobInfoListAll);
                // Jobs with no runs after filtering appear in neither the map nor the general
                // list.
                if (!jobInfoList.isEmpty()) {
                    List<ReportJobInfoDto> jobReportInfoList = new ArrayList<>(jobInfoList.size());
                    jobReportInfoMap.put(job.getId(), jobReportInfoList);
                    for (JobInfoDto jobInfo : jobInfoList) {
                        counter++;
                        ReportJobInfoDto jobReportInfo = collectReportJobInfo(jobInfo, clientZone, counter, logoPath);
                        jobReportInfoList.add(jobReportInfo);
                        storageInfoDtos.addAll(jobReportInfo.getStorages());
                    }

                    ReportJobInfoDto firstReportJobInfo = jobReportInfoList.get(0);
                    // No reversal is applied here, unlike the single-job path, so "recent" is
                    // simply the last element in service order.
                    ReportJobInfoDto recentReportJobInfo = jobReportInfoList.get(jobInfoList.size() - 1);

                    ReportJobGeneralInfoDto jobGeneralInfo = new ReportJobGeneralInfoDto();

                    // These keys are missing when a run had no last run, since then only LR_STATUS
                    // is stored; missing start and finish show not-executed texts, and the status
                    // becomes not-executed only when both are missing.
                    String startedStr = (String) recentReportJobInfo.getMainProps().get(LR_START);
                    String finishedStr = (String) recentReportJobInfo.getMainProps().get(LR_FINISH);
                    String statusStr = (String) recentReportJobInfo.getMainProps().get(LR_STATUS);
                    Map<Object, Object> properties = CollectionUtils.lmap(
                            LR_START, startedStr == null ? Lang.get("service.reporting.group.not.executed") : startedStr,
                            LR_FINISH, finishedStr == null ? Lang.get("service.reporting.group.not.executed") : finishedStr,
                            LR_STATUS, startedStr == null && finishedStr == null ?
                                    Lang.get("service.reporting.group.status.not.executed") : statusStr
                    );
                    jobGeneralInfo.setProperties(properties)
                            .setId(recentReportJobInfo.getId())
                            .setUuid(firstReportJobInfo.getUuid()) //uuid should be the same as a jobs info in Jobs Tab.
                            .setName(recentReportJobInfo.getHeaderInfo().getLine1())
                            .setIconPos(recentReportJobInfo.getHeaderInfo().getIconPos());
                    jobGeneralInfoList.add(jobGeneralInfo);
                }
            }
        }

        // Storages gathered from every run of every child job are sorted and deduplicated before
        // display.
        dto.setStorages(removeExistTargetStorage(storageInfoDtos));
        dto.setJobProps(jobReportInfoMap).setJobGeneralProps(jobGeneralInfoList);
        return dto;
    }

    /**
     * Returns a new list, so reversing the result in create leaves the service's list untouched.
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

    /**
     * Sorts by the attached job name, case-insensitively, then keeps the first of any equal
     * entries, so each storage DTO must carry general info with a non-null name. The sort on an
     * ordered stream is stable, and contains makes the pass quadratic.
     */
    public List<ReportStorageInfoDto> removeExistTargetStorage(List<ReportStorageInfoDto> storageInfoDtos) {
        List<ReportStorageInfoDto> result = new ArrayList<>();
        if (null != storageInfoDtos && !storageInfoDtos.isEmpty()) {
            storageInfoDtos.stream().sorted((obj1, obj2) ->
                    obj1.getReportJobGeneralInfoDto().getName().compareToIgnoreCase(
                            obj2.getReportJobGeneralInfoDto().getName())).forEach(stInfo -> {
                if (!result.contains(stInfo)) {
                    result.add(stInfo);
                }
            });
        }
        return result;
    }

    /**
     * For each object of the latest run, it counts the runs in which an entry with the same id has
     * a non-null state, and how many of those succeeded. Example: an object seen in four runs, one
     * with null state and two SUCCEEDED, gives runCount 3 and successCount 2. The all-runs list
     * includes the latest run itself.
     */
    public List<ReportVmStatsInfoDto> getReportVMStatsInfoDtos(DateTimeZone clientZone, List<ReportVmInfoDto> vmInfoDtos,
                                                               List<ReportVmInfoDto> allRunVmInfoDtos) {
        int runCount = 0;
        int jobObjectRunOk = 0;
        List<ReportVmStatsInfoDto> reportVmStatsInfoDtos = new ArrayList<>(vmInfoDtos.size());

        // If either list is empty, the result is an empty list rather than zero-count rows.
        if (!vmInfoDtos.isEmpty() && !allRunVmInfoDtos.isEmpty()) {
            for (ReportVmInfoDto reportVmInfoDto : vmInfoDtos) {
                for (ReportVmInfoDto dto : allRunVmInfoDtos) {
                    ReportVmInfoDto.STATE lrState = dto.getLrState();
                    if (reportVmInfoDto.getId().equals(dto.getId()) && null != lrState) {
                        runCount = runCount + 1;
                        if (ReportVmInfoDto.STATE.SUCCEEDED.equals(lrState)) {
                            jobObjectRunOk = jobObjectRunOk + 1;
                        }
                    }
                }
                DateTime lastSavePoint = reportVmInfoDto.getLastSavePoint();
                String lastSavePointString = null == lastSavePoint ? Lang.get("service.reporting.vm.rec.points.empty") : RenderingUtils.prettyDate(
                        lastSavePoint.withZone(clientZone), LocaleUtils.getTimestampFormat3());
                reportVmStatsInfoDtos.add(new ReportVmStatsInfoDto().setName(reportVmInfoDto.getName()).setRunCount(runCount)
                        .setSuccessCount(jobObjectRunOk).setLastRecoverPoint(lastSavePointString));
                // Counters are reset after each object so totals do not leak into the next row.
                runCount = 0;
                jobObjectRunOk = 0;
            }
        }

        return reportVmStatsInfoDtos;
    }

    /**
     * Collects alarms raised between the run's start and finish, dismissed ones included,
     * rendering title and description, the client-zone time, an error-severity flag and the
     * schedule name. Runs missing either date return an empty list without querying.
     */
    private List<EventDto> collectEvents(JobInfoDto ji, DateTimeZone clientZone) throws EventServiceException {
        List<EventDto> events = new ArrayList<>();

        if (ji.getLrDate() != null && ji.getLrFinishDate() != null) {
            Job job = gr.get(Job.class, ji.getId());

            GetJobAlarmsRequest request = new GetJobAlarmsRequest()
                    .setJob(job)
                    .setStart(ji.getLrDate())
                    .setFinish(ji.getLrFinishDate())
                    .setSkipDismissed(false);

            List<Event> jobAlarms = eventDataMiningService.getJobAlarms(request);
            for (Event event : jobAlarms) {
                String scheduleName = eventService.getJobScheduleNameByEvent(event);
                events.add(new EventDto(EventRenderingUtils.renderEventText(event.getTitle(), event, false),
                        EventRenderingUtils.renderEventText(event.getDescription(), event, true),
                        RenderingUtils.prettyDate(event.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat5()),
                        event.getSeverity().equals(PlatformEventConstants.SEVERITY.ERROR),
                        scheduleName
                ));
            }
        }

        return events;
    }

    /**
     * Colours the run-state text by severity: red for failed, grey for skipped, yellow for
     * stopped, and plain text for other states and for null.
     */
    private String getLrStateJobObjectDescription(@N ApiConstants.JOB_OBJECT_STATE runState) {
        // Called before the null check, so getRunStateDescription receives null when the object
        // has no last-run state.
        String runStr = com.company.product.services.i18n.RenderingUtils.getRunStateDescription(runState);

        String result;
        if (runState == null) {
            result = runStr;
        } else {
            switch (runState) {
                case FAILED:
                    result = HtmlUtils.spanRed(runStr);
                    break;
                case SKIPPED:
                    result = HtmlUtils.spanGrey(runStr);
                    break;
                case STOPPED:
                    result = HtmlUtils.spanYellow(runStr);
                    break;
                default:
                    result = runStr;
                    break;
            }
        }
        return result;
    }
}
