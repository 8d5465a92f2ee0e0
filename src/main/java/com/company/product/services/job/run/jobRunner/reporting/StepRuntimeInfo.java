/*
 * Keeps the runtime progress of one job execution step: its state, the start and end of its data
 * copy, the copy reports received so far, and timings for child copies. Reports come in through
 * addJobObjectDataCopyReport. It keeps totals cumulative across retries by adding a baseline
 * captured in waitForRetrying. The total, per-retry and speed getters all read the newest report.
 * The report list must be supplied through setJobObjectDataCopyReports before any report is added
 * or read.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.job.executionStep.model.JobExecutionStep.STATE;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics.JOB_CHANGE_TYPE;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class StepRuntimeInfo {
    private STATE state;
    private Long bandwidthLimit;
    private DateTime dataCopyStartTime, dataCopyEndTime;
    private DateTime childDataCopyStartTime, childDataCopyEndTime;
    /**
     * The newest report is last in the list, and the list holds at most 10000 entries, with the
     * oldest dropped first.
     */
    private List<JobObjectDataCopyReport> jobObjectDataCopyReports;
    /**
     * Records whether the last added report had a positive total for the current attempt, before
     * the retry baseline was added; waitForRetrying clears it.
     */
    private boolean hasPositiveTotalDataCopied = false;
    /**
     * Holds the newest report at the moment waitForRetrying was called; its totals are the
     * baseline added to every later report.
     */
    private JobObjectDataCopyReport lastJobObjectDataCopyReportBeforeRetrying;
    private Map<JOB_CHANGE_TYPE, Boolean> appliedChanges;

    public StepRuntimeInfo(STATE initialState) {
        this.state = initialState;
    }

    public Map<JOB_CHANGE_TYPE, Boolean> getAppliedChanges() {
        return appliedChanges;
    }

    public StepRuntimeInfo setAppliedChanges(Map<JOB_CHANGE_TYPE, Boolean> appliedChanges) {
        this.appliedChanges = appliedChanges;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public StepRuntimeInfo setState(STATE state) {
        this.state = state;
        return this;
    }

    /**
     * Stores a report with totals that run across retries. A zero report that follows a positive
     * one is swapped for the last totals minus the baseline, so once the baseline is added back
     * the stored totals stay the same. Example: with baseline 100, reports of 30 then 0 are both
     * stored as 130 with previous 100. Without a baseline, 50 then 0 are both stored as 50.
     */
    public void addJobObjectDataCopyReport(JobObjectDataCopyReport jobObjectDataCopyReport) {
        if (jobObjectDataCopyReport.getTotalDataCopied() == 0 && hasPositiveTotalDataCopied && !jobObjectDataCopyReports.isEmpty()) {
            // a zero report after positive ones keeps the totals of the last report
            JobObjectDataCopyReport lastReport = jobObjectDataCopyReports.get(jobObjectDataCopyReports.size() - 1);
            if (lastReport.getTotalDataCopied() > 0) {
                jobObjectDataCopyReport = new JobObjectDataCopyReport(jobObjectDataCopyReport.getReportTime(),
                        jobObjectDataCopyReport.isDataCopyFinished(),
                        lastReport.getTotalDataCopied() - (lastJobObjectDataCopyReportBeforeRetrying == null ? 0 : lastJobObjectDataCopyReportBeforeRetrying.getTotalDataCopied()),
                        lastReport.getTotalDataCopiedUncompressed() - (lastJobObjectDataCopyReportBeforeRetrying == null ? 0 : lastJobObjectDataCopyReportBeforeRetrying.getTotalDataCopiedUncompressed()),
                        lastJobObjectDataCopyReportBeforeRetrying == null ? 0 : lastJobObjectDataCopyReportBeforeRetrying.getTotalDataCopied(),
                        lastJobObjectDataCopyReportBeforeRetrying == null ? 0 : lastJobObjectDataCopyReportBeforeRetrying.getTotalDataCopiedUncompressed());
            }
        }
        // The first report marks the copy start unless setDataCopyEndTime already set it.
        if (dataCopyStartTime == null) {
            dataCopyStartTime = jobObjectDataCopyReport.getReportTime();
        }
        // This is taken before the baseline is added, so it tracks the current attempt only.
        hasPositiveTotalDataCopied = jobObjectDataCopyReport.getTotalDataCopied() > 0;
        // After a retry, the baseline totals are added and also recorded as the previous totals,
        // which the LastRetry getters subtract.
        if (lastJobObjectDataCopyReportBeforeRetrying != null) {
            jobObjectDataCopyReport = new JobObjectDataCopyReport(jobObjectDataCopyReport.getReportTime(),
                    jobObjectDataCopyReport.isDataCopyFinished(),
                    lastJobObjectDataCopyReportBeforeRetrying.getTotalDataCopied() + jobObjectDataCopyReport.getTotalDataCopied(),
                    lastJobObjectDataCopyReportBeforeRetrying.getTotalDataCopiedUncompressed() + jobObjectDataCopyReport.getTotalDataCopiedUncompressed(),
                    lastJobObjectDataCopyReportBeforeRetrying.getTotalDataCopied(), lastJobObjectDataCopyReportBeforeRetrying.getTotalDataCopiedUncompressed());
        }
        jobObjectDataCopyReports.add(jobObjectDataCopyReport);
        if (jobObjectDataCopyReports.size() > 10000) { // keep the buffer bounded
            // Dropping the oldest entry leaves the totals unchanged, because they come from the
            // newest report.
            jobObjectDataCopyReports.remove(0);
        }
    }

    public boolean isDataCopyInProgress() {
        // This is false once the state is terminal, even if no end time was recorded.
        return !state.isTerminal() && dataCopyStartTime != null && dataCopyEndTime == null;
    }

    public boolean isDataCopyFinished() {
        return dataCopyEndTime != null;
    }

    public StepRuntimeInfo setDataCopyEndTime(DateTime dataCopyEndTime) {
        // With no report received yet, the start becomes the end, so the duration is 0.
        if (dataCopyStartTime == null) {
            dataCopyStartTime = dataCopyEndTime;
        }
        this.dataCopyEndTime = dataCopyEndTime;
        return this;
    }

    public List<JobObjectDataCopyReport> getJobObjectDataCopyReports() {
        // Returns a copy, so changes to it do not reach this object's list.
        return new ArrayList<>(jobObjectDataCopyReports);
    }

    public StepRuntimeInfo setJobObjectDataCopyReports(List<JobObjectDataCopyReport> jobObjectDataCopyReports) {
        // The given list is kept as is, and later reports are added into it.
        this.jobObjectDataCopyReports = jobObjectDataCopyReports;
        return this;
    }

    public DateTime getDataCopyStartTime() {
        return dataCopyStartTime;
    }

    public DateTime getDataCopyEndTime() {
        return dataCopyEndTime;
    }

    public void resetDataCopyEndTime() {
        // Clearing the end time makes isDataCopyFinished false, and the current duration counts
        // from the original start again.
        this.dataCopyEndTime = null;
    }

    public void waitForRetrying() {
        // The baseline becomes the newest report, or null when there is none. The positive flag is
        // cleared so that a first zero report of the next attempt is stored as is.
        lastJobObjectDataCopyReportBeforeRetrying = jobObjectDataCopyReports.isEmpty() ? null : jobObjectDataCopyReports.get(jobObjectDataCopyReports.size() - 1);
        hasPositiveTotalDataCopied = false;
    }

    public Long getCurrentSpeed() {
        if (isDataCopyFinished()) {
            return getAverageSpeed();
        }
        // Elapsed time is cut to whole seconds. Example: 5000 bytes after 2500 ms gives 5000 / 2 =
        // 2500 per second.
        Long dataCopyDurationSeconds = getCurrentDataCopyDuration() / 1000;
        return toSpeed(getTotalDataCopiedUncompressed(), dataCopyDurationSeconds);
    }

    public Long getAverageSpeed() {
        Long dataCopyDurationSeconds = getDataCopyDuration() / 1000;
        return toSpeed(getTotalDataCopiedUncompressed(), dataCopyDurationSeconds);
    }

    private Long toSpeed(Long transferred, Long durationSeconds) {
        // When under one second has passed, the speed equals the full amount transferred.
        return durationSeconds == 0 ? transferred : transferred / durationSeconds;
    }

    public Long getTotalDataCopiedUncompressed() {
        JobObjectDataCopyReport lastReport = getLastReport();
        return lastReport != null ? lastReport.getTotalDataCopiedUncompressed() : 0L;
    }

    public Long getTotalDataCopied() {
        JobObjectDataCopyReport lastReport = getLastReport();
        return lastReport != null ? lastReport.getTotalDataCopied() : 0L;
    }

    public Long getTotalDataCopiedUncompressedLastRetry() {
        JobObjectDataCopyReport lastReport = getLastReport();
        // The newest total minus the baseline it was built on, which is what the current attempt
        // copied.
        return lastReport != null ? lastReport.getTotalDataCopiedUncompressed() - lastReport.getTotalDataCopiedUncompressedPrevious() : 0L;
    }

    public Long getTotalDataCopiedLastRetry() {
        JobObjectDataCopyReport lastReport = getLastReport();
        return lastReport != null ? lastReport.getTotalDataCopied() - lastReport.getTotalDataCopiedPrevious() : 0L;
    }

    public Long getDataCopyDuration() {
        // This is zero until the copy has finished, and also when the end is not after the start.
        if (isDataCopyFinished() && dataCopyStartTime.isBefore(dataCopyEndTime)) {
            return new Interval(dataCopyStartTime, dataCopyEndTime).toDurationMillis();
        }
        return 0L;
    }

    public Long getCurrentDataCopyDuration() {
        if (isDataCopyFinished()) {
            return getDataCopyDuration();
        } else if (isDataCopyInProgress()) {
            // While copying, the duration runs from the start to the current time.
            return new Interval(dataCopyStartTime, DatetimeUtils.getCurrentDatetime()).toDurationMillis();
        }
        // This is zero before any start, or when a terminal state left no end time.
        return 0L;
    }

    private JobObjectDataCopyReport getLastReport() {
        if (!jobObjectDataCopyReports.isEmpty()) {
            return jobObjectDataCopyReports.get(jobObjectDataCopyReports.size() - 1);
        }
        return null;
    }

    public Long getBandwidthLimit() {
        // An unset limit reads as 0.
        return bandwidthLimit == null ? 0L : bandwidthLimit;
    }

    public void setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }

    public DateTime getChildDataCopyStartTime() {
        return childDataCopyStartTime;
    }

    public DateTime getChildDataCopyEndTime() {
        return childDataCopyEndTime;
    }

    public void processChildDataCopyFinish(DateTime finishTime) {
        // The first child interval starts at the step's copy start; each later one starts where
        // the previous one ended.
        if (childDataCopyStartTime == null) {
            childDataCopyStartTime = new DateTime(dataCopyStartTime);
        } else {
            childDataCopyStartTime = new DateTime(childDataCopyEndTime);
        }
        childDataCopyEndTime = finishTime;

        // If that start lies after the finish time, the step's copy start is used instead.
        if (childDataCopyStartTime.getMillis() > childDataCopyEndTime.getMillis()) {
            childDataCopyStartTime = dataCopyStartTime;
        }
    }
}
