package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

/**
 * Merges the data copy reports of childTask child tasks into one running total for the step. A
 * finished report is sent only once the last child task is done.
 */
public class AggregatedJobObjectRunListener extends JobObjectRunListener {

    private Alerter alerter;
    private int childTask;
    private JobObjectDataCopyReport lastDataCopyFinishedReport;
    private long lastChildTaskTotalDataCopied;
    private long lastChildTaskTotalDataCopiedUncompressed;
    private long totalDataCopiedPreviousChildTasks;
    private long totalDataCopiedUncompressedPreviousChildTasks;

    public AggregatedJobObjectRunListener(Alerter alerter, JobObjectRunListener other, int childTask) {
        super(other.jobExecutionStepId, other.progressListener, other.stepStateListener,
                other.jobRunStatistics, other.stepTransportModeListener, other.jobExecutionStepService);

        this.alerter = alerter;
        this.childTask = childTask;
        lastDataCopyFinishedReport = null;
        // -1 marks that the running child task has not yet sent an in-progress report; any real
        // total of 0 or more replaces it.
        lastChildTaskTotalDataCopied = -1L;
        lastChildTaskTotalDataCopiedUncompressed = -1L;
        totalDataCopiedPreviousChildTasks = 0L;
        totalDataCopiedUncompressedPreviousChildTasks = 0L;
    }

    @Override
    public void reportObjectDataCopy(DateTime reportTime, boolean dataCopyFinished,
            Long totalDataCopied, Long totalDataCopiedUncompressed,
            Long totalDataCopiedPrevious, Long totalDataCopiedUncompressedPrevious,
            boolean incompleteSavepoint) {
        // Adds the totals of finished child tasks to the current one. For example, 500 from
        // earlier children plus 200 reported now gives 700. A null total throws
        // NullPointerException on unboxing.
        long allTotalDataCopied = totalDataCopiedPreviousChildTasks + totalDataCopied;
        long allTotalDataCopiedUncompressed = totalDataCopiedUncompressedPreviousChildTasks + totalDataCopiedUncompressed;

        // The previous totals are 0 because the running totals already include the earlier child
        // tasks.
        JobObjectDataCopyReport report = new JobObjectDataCopyReport(reportTime,
                dataCopyFinished, allTotalDataCopied, allTotalDataCopiedUncompressed, 0, 0);
        // A finished report is held back until the last child task finishes
        if (dataCopyFinished) {
            // More child tasks remain
            if (childTask > 1) {
                // Data of the running child task was recorded
                if (lastChildTaskTotalDataCopied >= 0L) {
                    // Add the finished child task's data to the totals of the previous child tasks
                    totalDataCopiedPreviousChildTasks += lastChildTaskTotalDataCopied;
                    totalDataCopiedUncompressedPreviousChildTasks += lastChildTaskTotalDataCopiedUncompressed;

                    // The count drops only if the child task sent at least one in-progress report.
                    // A finished report without one leaves the count and the totals unchanged.
                    --childTask;
                    lastChildTaskTotalDataCopied = -1L;
                }
                // Keep this report in case no later child task reports one
                lastDataCopyFinishedReport = report;
                // Report nothing until the remaining child tasks finish
                return;
            } else {
                // The last child task finished
                --childTask;
            }
        } else {
            // Track the highest total reported by the running child task
            if (totalDataCopied > lastChildTaskTotalDataCopied) {
                lastChildTaskTotalDataCopied = totalDataCopied;
                lastChildTaskTotalDataCopiedUncompressed = totalDataCopiedUncompressed;
            }
        }

        if (GlobalSettingsService.isDebugMode()) {
            alerter.l7info("services.jobrunner.jo.datacopy.report", new Object[] { childTask,
                    RenderingUtils.prettyBytes(allTotalDataCopied),
                    RenderingUtils.prettyBytes(allTotalDataCopiedUncompressed),
                    RenderingUtils.prettyBytes(totalDataCopied),
                    RenderingUtils.prettyBytes(totalDataCopiedUncompressed),
                    RenderingUtils.prettyBytes(lastChildTaskTotalDataCopied),
                    RenderingUtils.prettyBytes(lastChildTaskTotalDataCopiedUncompressed),
                    incompleteSavepoint });
        }
        jobRunStatistics.reportJobObjectDataCopy(jobExecutionStepId, report);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Sends the held finished report only while child tasks are still counted. At zero, the last
     * finished report was already sent by reportObjectDataCopy or finishChildTask.
     */
    public void finishDataCopy() {
        if (childTask > 0 && lastDataCopyFinishedReport != null) {
            jobRunStatistics.reportJobObjectDataCopy(jobExecutionStepId, lastDataCopyFinishedReport);
        }
    }

    /**
     * Counts down one child task. When that was the last one, it sends the held finished report,
     * if there is one. Does nothing once the count is zero.
     */
    public void finishChildTask() {
        if (childTask > 0) {
            --childTask;
            // If there are more child task running, wait for the next
            // one to either finish or give us new data copy report
            if (childTask == 0 && lastDataCopyFinishedReport != null) {
                jobRunStatistics.reportJobObjectDataCopy(jobExecutionStepId, lastDataCopyFinishedReport);
            }
        }
    }

    public void skipStepDataCopy() {
        jobRunStatistics.skipStepDataCopy();
    }
}
