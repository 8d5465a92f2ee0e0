/*
 * Turns raw progress reports from a data-copy transport into calls on a JobObjectRunListener, each
 * run under the stored account. report reapplies the caller's log prefix and keeps copy counters
 * running across retries. It then forwards progress, sends data-copy statistics and logs a line.
 * The last state seen is kept between calls and decides when data copy has finished, and that
 * finish is passed on at most once per listener.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class JobProgressListenerImpl implements JobProgressListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private String sourceName;
    private String targetName;
    private AccountInfo accountInfo;
    private JobObjectRunListener jobObjectRunListener;

    /**
     * The last raw report and its state. Both are updated only after a report has been applied, so
     * reportDataCopyStats compares the new state with the previous one.
     */
    private JobStateInfo lastReport;
    private Job.JobState lastJobState;
    /**
     * Raw counters from the previous DataTransferInfo. They are null until the first transfer
     * report, so that report cannot be mistaken for a retry.
     */
    private Long lastTotalCopied;
    private Long lastTotalCopiedUncompressed;
    /**
     * Bytes copied by attempts before a retry, added on top of each new attempt's counters.
     */
    private Long lastTotalCopiedBeforeRetrying = 0L;
    private Long lastTotalCopiedUncompressedBeforeRetrying = 0L;
    private final String parentThreadLogPrefix;
    /**
     * Set once the data-copy finish has been sent, so that later finish conditions are ignored.
     */
    private boolean dataCopyFinishedReported;

    /**
     * Captures the alerter's log prefix at construction so that each report can reapply it while
     * it runs, and reset it afterwards.
     */
    public JobProgressListenerImpl(Alerter alerter, RunAsService runAsService, String sourceName, String targetName, AccountInfo accountInfo, JobObjectRunListener jobObjectRunListener) {
        this.alerter = alerter;
        this.parentThreadLogPrefix = alerter.getLogPrefix();
        this.runAsService = runAsService;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.accountInfo = accountInfo;
        this.jobObjectRunListener = jobObjectRunListener;
    }

    /**
     * Returns false when applying the report throws, since the error is logged there, and true
     * otherwise. lastJobState and lastReport are updated after applyState in both cases. The
     * one-element array carries the result out of the lambda.
     */
    @Override
    public boolean report(final JobStateInfo raw) {
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            try {
                alerter.setLogPrefix(parentThreadLogPrefix);

                long calculatedTotalCopied = 0;
                long calculatedTotalCopiedUncompressed = 0;
                boolean incompleteSavepoint = false;
                if (raw instanceof DataTransferInfo) {
                    DataTransferInfo dataTransferInfo = (DataTransferInfo) raw;
                    Long totalCopied = dataTransferInfo.getTotalCopied();
                    Long totalCopiedUncompressed = dataTransferInfo.getTotalCopiedUncompressed();
                    // A raw total lower than the previous one means a new attempt restarted its
                    // counters. For example, a previous total of 500 followed by 100 adds 500 to
                    // the carried amount, giving 600; a later report of 300 then gives 800.
                    if (lastTotalCopied != null && lastTotalCopied > totalCopied) {
                        //vm is being retried, we are just creating "virtual" new connection to object transporter
                        //we must save current counters to "before retrying ones"
                        lastTotalCopiedBeforeRetrying += lastTotalCopied;
                        lastTotalCopiedUncompressedBeforeRetrying += lastTotalCopiedUncompressed;
                    }

                    //and we must add saved "before retrying ones" to incoming stats
                    calculatedTotalCopied = totalCopied + lastTotalCopiedBeforeRetrying;
                    calculatedTotalCopiedUncompressed = totalCopiedUncompressed + lastTotalCopiedUncompressedBeforeRetrying;

                    lastTotalCopied = totalCopied;
                    lastTotalCopiedUncompressed = totalCopiedUncompressed;

                    incompleteSavepoint = dataTransferInfo.isIncompleteSavepoint();
                }
                Job.JobState jobState = raw.getState();
                // Progress is on a 0–10000 scale, and any report that is not an
                // UnfinishedJobStateInfo counts as complete at 10000. The log divides by 100, so
                // 4550 shows as 45.5.
                Integer progress = (raw instanceof UnfinishedJobStateInfo) ? ((UnfinishedJobStateInfo) raw).getProgress().intValue() : 10000;
                boolean finalState = raw instanceof FinishedJobStateInfo;

                applyState(jobState, progress, calculatedTotalCopied, calculatedTotalCopiedUncompressed,
                        lastTotalCopiedBeforeRetrying, lastTotalCopiedUncompressedBeforeRetrying, finalState, incompleteSavepoint);
            } catch (Exception e) {
                alerter.error(e);
                result[0] = false;
            } finally {
                alerter.resetLogPrefix();
            }

            lastJobState = raw.getState();
            lastReport = raw;
            if (result[0] == null) {
                result[0] = true;
            }
        }, accountInfo);
        return result[0];
    }

    /**
     * Sends progress first, then data-copy statistics, then the log line. The incomplete-savepoint
     * note is added to the log only for final reports.
     */
    private void applyState(Job.JobState state, Integer progress, Long totalCopied, Long totalCopiedUncompressed,
                            Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious, boolean finalState, boolean incompleteSavepoint) {
        //report progress to running job object

        jobObjectRunListener.reportProgress(progress);
        reportDataCopyStats(state, totalCopied, totalCopiedUncompressed, totalCopiedPrevious, totalCopiedUncompressedPrevious, finalState, incompleteSavepoint);

        alerter.l7info("services.jobrunner.jo.action.vm.processing.report.received",
                state,
                Float.valueOf(progress / 100.0F),
                sourceName,
                targetName,
                RenderingUtils.prettyBytes(totalCopied),
                RenderingUtils.prettyBytes(totalCopiedUncompressed),
                (finalState ?
                        Lang.get("services.jobrunner.jo.action.vm.processing.report.incomplete", incompleteSavepoint) :
                        ""));
    }

    /**
     * Data copy counts as finished on a final report or when the state leaves DATA_COPY, for
     * example DATA_COPY followed by a non-DATA_COPY state. An incomplete savepoint cancels the
     * finish. After the first finish, any further finish returns before reporting statistics.
     * processChildDataCopyFinish still runs on every final report.
     */
    private void reportDataCopyStats(Job.JobState state, Long totalCopied, Long totalCopiedUncompressed, Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious,
                                     boolean finalState, boolean incompleteSavepoint) {
        boolean currentIsDataCopy = Job.JobState.DATA_COPY.equals(state);
        boolean lastWasDataCopy = Job.JobState.DATA_COPY.equals(lastJobState);
        boolean dataCopyFinished = finalState || (lastWasDataCopy && !currentIsDataCopy);
        DateTime now = DatetimeUtils.getCurrentDatetime();
        if (finalState) {
            // Notify that the job is finished
            jobObjectRunListener.processChildDataCopyFinish(now);
        }
        // Reports outside DATA_COPY that do not end it send no statistics.
        if (currentIsDataCopy || dataCopyFinished) {
            if (incompleteSavepoint) {
                // incomplete savepoint, we shouldn't mark current progress as datacopy finish
                dataCopyFinished = false;
            }
            if (dataCopyFinished) {
                if (dataCopyFinishedReported) {
                    return;
                }
                dataCopyFinishedReported = true;
            }
            jobObjectRunListener.reportObjectDataCopy(now, dataCopyFinished, totalCopied, totalCopiedUncompressed
                    , totalCopiedPrevious, totalCopiedUncompressedPrevious, incompleteSavepoint);
        }
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    /**
     * Converts the API transporter-mode set to JobOptions modes before passing it on, and logs the
     * modes joined with commas.
     */
    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORTER_MODE> transportModes, boolean isSource) {
        runAsService.runAsNoException(() -> {
            alerter.l7info("services.jobrunner.jo.action.vm.processing.mode.report.received", StringUtils.join(transportModes, ","), sourceName, targetName);
            jobObjectRunListener.reportTransportModes(
                    DtoHelperService.convertTo(JobOptions.TRANSPORTER_MODE.class
                            , transportModes),
                    isSource);
        }, accountInfo);
    }

    /**
     * Returns whatever the run listener answers for the logical steps, with the call made under
     * the stored account.
     */
    public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) {
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            result[0] = jobObjectRunListener.reportTransportLogicalStep(logicalStepsInfo);
        }, accountInfo);
        return result[0];
    }
}
