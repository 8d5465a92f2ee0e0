/*
 * Routes job-run report requests to every JobRunReportDataCollector bean found at startup, and
 * provides text-formatting helpers for report values. run picks the single-job overload for a
 * non-null, non-Group target and the group overload otherwise. Each overload asks every collector
 * whether it supports the output type and keeps the result of the last one that does. The helpers
 * turn byte counts, speeds, durations, transport modes and verification states into localized
 * strings, and they use "-" or a no-data message for zero or empty input.
 */
package com.company.product.services.reporting.core.operations.jobrun;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.MappedItem;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.operations.jobrun.collector.JobRunReportDataCollector;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * This is wrapper class. Single request is processed by dedicated generation strategies.
 */
@Component
public class CreateJobReportOperation extends AbstractCreateReportOperation {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;


    /**
     * Data collectors which can produce report, by bean name.
     */
    private Map<String, JobRunReportDataCollector> collectorStrategyBeans;


    /**
     * Runs once after injection, before any request can reach create. getBeansOfType with both
     * flags false returns only singleton beans and does not eagerly initialise lazy beans or
     * factory beans, keyed by bean name.
     */
    @PostConstruct
    public void init() throws Exception {
        collectorStrategyBeans = applicationContext.getBeansOfType(JobRunReportDataCollector.class, false, false);
    }



    public CreateJobReportResponse run(CreateJobRunReportRequest request) throws ReportingServiceException {
        // Each request is logged through the main alerter before it is dispatched.
        alerter.l7info("service.reporting.job.report.request", request);

        CreateJobReportResponse response;
        // A null target goes to the group overload as a null group. Any other non-Group target is
        // cast to Job, so a target of another type fails with ClassCastException here, outside the
        // overloads' wrapping.
        if (request.getTarget() != null && !(request.getTarget() instanceof Group)) {
            response = create(
                    (Job) request.getTarget(),
                    request.getClientZone(),
                    request.getOutputType(),
                    request.getJobExecutionId(),
                    request.getStartDate(),
                    request.getFinishDate(),
                    request.isDisableHtmlInTitle());
        } else {
            response = create(
                    (Group) request.getTarget(),
                    request.getClientZone(),
                    request.getOutputType(),
                    request.getStartDate(),
                    request.getFinishDate(),
                    request.isDisableHtmlInTitle());
        }
        return response;
    }


    /* Internals. */

    private CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
                                           @N Long jobExecutionId, @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException {

        try {
            CreateJobReportResponse reportResponse = null;

            // Every supporting collector is called, and each call overwrites reportResponse, so
            // the response of the last match in map iteration order is returned. If no collector
            // supports the type, the result is null.
            for (JobRunReportDataCollector strategy : collectorStrategyBeans.values()) {
                if (strategy.supports(outputType)) {
                    reportResponse = strategy.create(job, clientZone, outputType,
                            jobExecutionId, startDate, finishDate, sendToMail);
                }
            }

            return reportResponse;

        } catch (Throwable t) {
            // Failures from any collector, checked or not, reach the caller as
            // ReportingServiceException.
            throw new ReportingServiceException(t);
        }
    }

    private CreateJobReportResponse create(@N Group group, DateTimeZone clientZone,
                                           ReportingConstants.OUTPUT_TYPE outputType,
                                           @N DateTime startDate,
                                           @N DateTime finishDate,
                                           boolean sendToMail) throws ReportingServiceException {
        try {
            CreateJobReportResponse reportResponse = null;

            // Same selection rule as the job overload: the last supporting collector wins, and the
            // result is null when none match.
            for (JobRunReportDataCollector strategy : collectorStrategyBeans.values()) {
                if (strategy.supports(outputType)) {
                    reportResponse = strategy.create(group, clientZone, outputType, startDate, finishDate,
                            sendToMail);
                }
            }

            return reportResponse;

        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Example: with 0 transferred and 0 speed the result is "-". If only one of the two is zero,
     * both are still formatted into the combined pattern, and the speed is converted from bytes
     * per second to bits per second.
     */
    public String getTransferredAndAvgSpeedStr(Long transferredData, Long averageSpeed) {
        if (transferredData == 0 && averageSpeed == 0) {
            return "-";
        }
        String transferredStr = RenderingUtils.prettyBytes(
                Lang.get("service.reporting.transferred.pattern"), transferredData);
        String avgSpeedStr = RenderingUtils.prettySpeedToBiPSFromBytePS(
                Lang.get("service.reporting.speed.pattern"), averageSpeed);
        return Lang.get("service.reporting.transferred.and.average.speed.pattern", transferredStr, avgSpeedStr);
    }

    public String getDurationStr(Long duration) {
        // A zero duration shows as "-" instead of a formatted zero length.
        if (duration == 0) {
            return "-";
        }
        return RenderingUtils.prettyDuration(duration);
    }

    public String getBandwidthLimitStr(Long bandwidthLimit) {
        // A limit of 0 means no limit and is shown as the localized "unlimited" text; any other
        // value is formatted as bits per second.
        if (bandwidthLimit == 0) {
            return Lang.get("service.reporting.unlimited");
        }
        return RenderingUtils.prettyBiPS(bandwidthLimit);
    }

    /**
     * Example: [SAN, LAN] yields the SAN text, the separator, the LAN text and then the "mode"
     * suffix. A null or empty array yields the no-data text, and any mode other than SAN, HOT_ADD
     * or LAN throws FeatureNotSupportedException.
     */
    public String getTransportModesStr(ApiConstants.TRANSPORTER_MODE[] transporterModes) {
        String transporterModesStr = "";
        if (transporterModes != null) {
            for (ApiConstants.TRANSPORTER_MODE transporterMode : transporterModes) {
                String transporterModeStr;
                switch (transporterMode) {
                    case SAN:
                        transporterModeStr = Lang.get("service.reporting.tm.san");
                        break;
                    case HOT_ADD:
                        transporterModeStr = Lang.get("service.reporting.tm.hot.add");
                        break;
                    case LAN:
                        transporterModeStr = Lang.get("service.reporting.tm.lan");
                        break;
                    default:
                        throw new FeatureNotSupportedException("Unsupported transporter mode: " + transporterMode);
                }
                // The separator is added only before the second and later modes, so the string
                // never starts with a separator.
                if (!StringUtils.isEmpty(transporterModesStr)) {
                    transporterModesStr = transporterModesStr + Lang.get("service.reporting.mode.separator");
                }
                transporterModesStr = transporterModesStr + transporterModeStr;
            }
        }
        if (!StringUtils.isEmpty(transporterModesStr)) {
            transporterModesStr = transporterModesStr + Lang.get("service.reporting.mode");
        } else {
            transporterModesStr = Lang.get("service.reporting.no.data");
        }
        return transporterModesStr;
    }

    public String getJobVerificationStatus(JobInfoDto ji, boolean isCsvReport) {
        String lastVerification;
        // The prefix is joined to a key in the branches below, which selects a per-hypervisor
        // message variant.
        String hvTypePrefix = getHvTypePrefix(ji.getHvType());

        int success = 0;
        int stopped = 0;
        int failed = 0;
        int skipped = 0;
        // Whether the whole job's last run stopped decides how objects without a verification
        // state are counted, and it also picks the summary message first.
        final boolean wasStopped = ji.getLrState() == JobInfoDto.STATE.STOPPED;
        for (JobObjectInfoDto joDto : ji.getObjects()) {
            final ApiConstants.JOB_OBJECT_STATE joDtoState = joDto.getLrState();
            // Objects with no last-run state are left out of every count.
            if (null == joDtoState) {
                continue;
            }
            final ApiConstants.VM_VERIFICATION_STATE verificationState = joDto.getVerificationState();
            // A missing verification state counts as stopped when the job stopped and as failed
            // otherwise.
            if (verificationState == null) {
                //Job is Stopped or Failed.
                if (wasStopped) {
                    stopped++;
                } else {
                    failed++;
                }
            } else {
                switch (verificationState) {
                    // A WAITING verification is judged by the object's own run state: stopped and
                    // skipped keep their meaning, and any other state counts as failed.
                    case WAITING:
                        if (ApiConstants.JOB_OBJECT_STATE.STOPPED.equals(joDtoState)) {
                            stopped++;
                        } else if (ApiConstants.JOB_OBJECT_STATE.SKIPPED.equals(joDtoState)) {
                            skipped++;
                        } else {
                            failed++;
                        }
                        break;
                    case SUCCEEDED:
                        success++;
                        break;
                    case STOPPED:
                        stopped++;
                        break;
                    case SKIPPED:
                        skipped++;
                        break;
                    case FAILED:
                        failed++;
                        break;
                    default:
                        throw new FeatureNotSupportedException("unknown verification state " + verificationState);
                }
            }
        }

        // The first match wins. A stopped job always uses the stopped message, with all four
        // counts, even when some objects failed.
        if (wasStopped) {
            lastVerification = Lang.get(hvTypePrefix + "service.reporting.stopped", success, failed, stopped, skipped);
        } else if (success > 0 && stopped == 0 && failed == 0) {
            lastVerification = Lang.get("service.reporting.success");
        } else if (failed > 0) {
            String key = isCsvReport ? "service.csv.reporting.failed" : "service.reporting.failed";
            lastVerification = Lang.get(hvTypePrefix + key, success, failed, stopped, skipped);
        } else {
            // This is reached when nothing failed but success is not clean, for example 2
            // succeeded and 1 stopped, or every object skipped, or no counted objects. The skipped
            // count is not passed to this message.
            lastVerification = Lang.get(hvTypePrefix + "service.reporting.vm.verification.stats", success, failed, stopped);
        }

        return lastVerification;
    }

    public String getVmVerificationStatus(@N ApiConstants.JOB_OBJECT_STATE runState,
                                          @N ApiConstants.VM_VERIFICATION_STATE verificationState,
                                          boolean isCsvReport,
                                          boolean isVmTemplate) {
        final String key;
        // A null or WAITING verification state falls through to the run-state rules below, so a
        // pending verification is shown according to how the backup run ended.
        if (verificationState != null && verificationState != ApiConstants.VM_VERIFICATION_STATE.WAITING) {
            switch (verificationState) {
                case SUCCEEDED:
                    key = "service.rendering.run.verification.state.success";
                    break;
                case STOPPED:
                    key = "service.rendering.run.verification.state.stopped";
                    break;
                case SKIPPED:
                    key = "service.rendering.run.verification.state.skipped";
                    break;
                case FAILED:
                    // A failure returns red HTML directly for non-CSV reports, while CSV gets the
                    // plain localized text.
                    if (isCsvReport) {
                        key = "service.rendering.run.verification.state.failed";
                    } else {
                        return HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.state.failed"));
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown verification state " + verificationState);
            }
        } else {
            //NOTE: backup/replication job failed and object backup state is null
            // or object had WAITING verificationState
            if (null == runState) {
                // With no verification result and no run state, the object is reported as not
                // started.
                key = "service.rendering.run.verification.state.not.started";
            } else {
                if (ApiConstants.JOB_OBJECT_STATE.STOPPED.equals(runState)) {
                    key = "service.rendering.run.verification.state.stopped";
                } else if (ApiConstants.JOB_OBJECT_STATE.SKIPPED.equals(runState)) {
                    key = "service.rendering.run.verification.state.skipped.hyphen";
                } else {
                    // A failed template is always returned as red HTML, even for CSV reports, and
                    // uses its own message key.
                    if (isVmTemplate) {
                        return HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.state.template.failed"));
                    } else {
                        if (isCsvReport) {
                            key = "service.rendering.run.verification.state.failed";
                        } else {
                            return HtmlUtils.spanRed(Lang.get("service.rendering.run.verification.state.failed"));
                        }
                    }
                }
            }
        }
        return Lang.get(key);
    }

    /**
     * The enum's toString is lower-cased and given a trailing dot; for example "ABC" becomes
     * "abc.", which is then placed before a message key.
     */
    public static String getHvTypePrefix(ApiConstants.HvType hvType) {
        return hvType.toString().toLowerCase() + ".";
    }

    /**
     * Renders the parent name of the item, as a DTO path for VMs, HTML-escaped.
     */
    public String renderPathValue(MappedItem dto) {
        String path;
        // For VM items the parent name is passed through renderDtoPath before escaping; other
        // items use the raw parent name. In both cases the value is HTML-escaped.
        if (InventoryTypeService.isVm(dto.getVid())) {
            path = com.company.product.services.i18n.RenderingUtils.renderDtoPath(dto.getParentName());
        } else {
            path = dto.getParentName();
        }
        return com.company.product.services.i18n.RenderingUtils.escapeHtml(path);
    }

    public boolean showBackupType(String parentVid) {
        // The backup type is hidden only when the parent resolves to a BackupRepository whose
        // storage type is FOREVER_INCREMENTAL. Any other object, or a lookup result that is not a
        // repository, shows it.
        Identifiable targetStorage = (Identifiable) InventoryUtils.get(gr, parentVid);
        if (targetStorage instanceof BackupRepository) {
            return !((BackupRepository) targetStorage).getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        }
        return true;
    }
}
