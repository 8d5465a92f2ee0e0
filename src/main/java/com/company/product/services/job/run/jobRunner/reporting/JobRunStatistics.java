package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class JobRunStatistics {
    public enum JOB_CHANGE_TYPE {
        DIFF_TRACKING, SAVEPOINT_RETENTION
    }

    private final Object LOCK = new Object();

    private final Alerter alerter;

    private final DateTime jobStarted;
    private int plannedJobObjectCount;
    private Map<Long, StepRuntimeInfo> stepRuntimeInfoMap;

    private final Map<JobExecutionStep.STATE, Integer> stepStates;

    private final List<JobDataCopyReport> jobLiveDataCopyReports;
    private JobDataCopyReport finalJobDataCopyReport;

    private DateTime dataCopyStartTime, dataCopyEndTime;
    // Used to accumulate past jobLiveDataCopyReports durations to maintain proper memory footprint
    private long accumulatedDataCopyDuration;

    private final List<String> failedJobActions;
    private final List<String> stoppedJobActions;
    private boolean mainRunWasStopped;

    /**
     * Volatile because the getters read these without LOCK.
     */
    private volatile long totalDataCopied, totalDataCopiedUncompressed;
    private volatile long dataCopyFinishedCount;

    private final Set<Long> usedSourceTransporters;
    private final Set<Long> usedTargetTransporters;


    public JobRunStatistics(DateTime jobStarted, Alerter alerter) {
        this.jobStarted = jobStarted;
        this.alerter = alerter;

        stepStates = new HashMap<>(5);
        for (JobExecutionStep.STATE state : JobExecutionStep.STATE.values()) {
            stepStates.put(state, 0);
        }
        failedJobActions = new ArrayList<>(2);
        stoppedJobActions = new ArrayList<>(2);
        mainRunWasStopped = false;

        usedSourceTransporters = new HashSet<>(2);
        usedTargetTransporters = new HashSet<>(2);

        jobLiveDataCopyReports = new ArrayList<>(10);

        // Until registerSteps runs, every step lookup returns null and the per-step report methods
        // throw NullPointerException.
        stepRuntimeInfoMap = Collections.emptyMap();
    }

    public void registerSteps(List<Long> stepIds, JobExecutionStep.STATE initialState) {
        synchronized (LOCK) {
            plannedJobObjectCount = stepIds.size();
            // Replaces any earlier registration and restarts the finish count. Every step starts
            // with its own report list and the shared empty change map.
            stepRuntimeInfoMap = new HashMap<>(stepIds.size());
            dataCopyFinishedCount = 0L;

            for (Long stepId : stepIds) {
                StepRuntimeInfo stepRuntimeInfo = new StepRuntimeInfo(initialState)
                        .setJobObjectDataCopyReports(new ArrayList<>())
                        .setAppliedChanges(Collections.emptyMap());
                stepRuntimeInfoMap.put(stepId, stepRuntimeInfo);
            }

            // Only the initial state's count is overwritten; counts of other states stay as they
            // were.
            stepStates.put(initialState, plannedJobObjectCount);
        }
    }

    public void reportJobObjectState(Long stepId, JobExecutionStep.STATE state) {
        synchronized (LOCK) {
            // The step must have been registered; an unknown id fails on the next line.
            StepRuntimeInfo stepRuntimeInfo = stepRuntimeInfoMap.get(stepId);
            JobExecutionStep.STATE oldState = stepRuntimeInfo.getState();
            stepRuntimeInfo.setState(state);

            // Setting the same state again changes no counts and triggers no skip or retry
            // handling.
            if (!oldState.equals(state)) {
                // Decrease count of oldState in global JOB's step stateMap
                Integer value = stepStates.get(oldState);
                // Never unboxes null, because the constructor preloads every state with 0.
                stepStates.put(oldState, --value);

                // Increase count of newState in global JOB's step stateMap
                value = stepStates.get(state);
                stepStates.put(state, ++value);

                if (state.equals(JobExecutionStep.STATE.SKIPPED)) {
                    // Special handling for SKIPPED steps because
                    // - final data copy is calculated after all steps finish
                    // - when skipped, step doesn't report data copy - we have to trigger final data copy count manually
                    skipStepDataCopy();
                } else if (state.equals(JobExecutionStep.STATE.WAITING)) {
                    // Special handling for WAITING (retrying) steps
                    // - a previously finished data copy has to be reset when the step enters WAITING state
                    resetFinishedDataCopyState(stepRuntimeInfo);
                    stepRuntimeInfo.waitForRetrying();
                }
            }
        }
    }

    public void skipStepDataCopy() {
        synchronized (LOCK) {
            ++dataCopyFinishedCount;
            // A skipped step never sends a finishing report, so it is counted here. If it is the
            // last one, it closes the data copy at the current time.
            if (dataCopyFinishedCount == stepRuntimeInfoMap.size()) {
                dataCopyEndTime = DatetimeUtils.getCurrentDatetime();

                calculateFinalJobDataCopyReport();
            }
        }
    }

    public void reportJobActionFailure(String action) {
        synchronized (LOCK) {
            failedJobActions.add(action);
        }
    }

    public void reportJobActionStop(String action) {
        synchronized (LOCK) {
            stoppedJobActions.add(action);
        }
    }

    public void reportJobMainRunStopped() {
        synchronized (LOCK) {
            mainRunWasStopped = true;
        }
    }

    public void reportUsedTransporters(TransporterHost source, TransporterHost target) {
        synchronized (LOCK) {
            usedSourceTransporters.add(source.getId());
            usedTargetTransporters.add(target.getId());
        }
    }

    public void reportUsedTransporters(Long sourceTransporterId, Long targetTransporterId) {
        synchronized (LOCK) {
            usedSourceTransporters.add(sourceTransporterId);
            usedTargetTransporters.add(targetTransporterId);
        }
    }

    public void reportChangeApplied(Long stepId, JOB_CHANGE_TYPE type) {
        synchronized (LOCK) {
            StepRuntimeInfo stepRuntimeInfo = stepRuntimeInfoMap.get(stepId);
            // Identity check against the shared empty map that registerSteps puts in every step.
            // It is swapped for a mutable map on the first applied change, because the shared one
            // cannot be written to.
            if (stepRuntimeInfo.getAppliedChanges() == (Map) Collections.emptyMap()) {
                stepRuntimeInfo.setAppliedChanges(new HashMap<>(2));
            }
            stepRuntimeInfo.getAppliedChanges().put(type, Boolean.TRUE);
        }
    }

    public void reportJobObjectDataCopy(Long stepId, JobObjectDataCopyReport report) {
        synchronized (LOCK) {
            // Starts at the first report's own time, not the wall clock.
            if (dataCopyStartTime == null) {
                // First data copy report for the JOB - start measuring jobLiveDataCopyReports
                dataCopyStartTime = report.getReportTime();
            }

            StepRuntimeInfo stepRuntimeInfo = stepRuntimeInfoMap.get(stepId);
            if (report.isDataCopyFinished()) {
                // A step reporting its finish twice must not raise dataCopyFinishedCount twice, or
                // the job would finish early.
                if (stepRuntimeInfo.isDataCopyFinished()) {
                    // Prevent doubled data copy reporting
                    return;
                }

                stepRuntimeInfo.setDataCopyEndTime(report.getReportTime());
                ++dataCopyFinishedCount;
                // Equality with the step count fires the final report once per finish. A reset
                // through resetFinishedDataCopyState lowers the count so it can fire again.
                if (dataCopyFinishedCount == stepRuntimeInfoMap.size()) {
                    dataCopyEndTime = report.getReportTime();

                    // Perform the last live report before calculating the final job data copy report
                    doReportNextLiveJobDataCopy(true);

                    calculateFinalJobDataCopyReport();
                }
            } else {
                // Reset finished stepRuntime if it was finished before (only retrying waiting jobs can do that)
                resetFinishedDataCopyState(stepRuntimeInfo);
                stepRuntimeInfo.addJobObjectDataCopyReport(report);
            }
        }
    }

    public void reportAppliedBandwidthLimit(Long stepId, Long bandwidthLimit) {
        synchronized (LOCK) {
            StepRuntimeInfo stepRuntimeInfo = stepRuntimeInfoMap.get(stepId);
            stepRuntimeInfo.setBandwidthLimit(bandwidthLimit);
        }
    }

    /**
     * Caller must hold LOCK.
     */
    private void calculateFinalJobDataCopyReport() {
        long totalDataCopied = 0;
        long totalDataCopiedUncompressed = 0;
        long dataCopyDuration = 0;

        // The final totals come only from the newest live report, so a live report must have been
        // made first. Otherwise the totals stay 0.
        List<JobDataCopyReport> jobLiveDataCopyReports = getJobLiveDataCopyReports();

        // Sum durations of jobLiveDataCopyReports where data copy was running
        for (JobDataCopyReport jobLiveDataCopyReport : jobLiveDataCopyReports) {
            if (jobLiveDataCopyReport.isDataCopyInProgress()) {
                dataCopyDuration += jobLiveDataCopyReport.getDataCopyDuration();
            }
        }

        // Add duration times of live reports that were removed from the list for memory footprint
        dataCopyDuration += accumulatedDataCopyDuration;

        if (!jobLiveDataCopyReports.isEmpty()) {
            // Get total data copied amount from the last report
            JobDataCopyReport jobDataCopyReport = jobLiveDataCopyReports.get(jobLiveDataCopyReports.size() - 1);
            totalDataCopiedUncompressed = jobDataCopyReport.getTotalDataCopiedUncompressed();
            totalDataCopied = jobDataCopyReport.getTotalDataCopied();
        }

        if (totalDataCopiedUncompressed > 0 && dataCopyDuration == 0) {
            // Data was copied, but no live report measured any duration
            dataCopyDuration = 15;
        }

        // Average speed for the whole job
        long averageSpeed = dataCopyDuration == 0 ? 0 : (totalDataCopiedUncompressed / dataCopyDuration);

        this.totalDataCopied = totalDataCopied;
        this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;
        this.finalJobDataCopyReport = new JobDataCopyReport(jobStarted, false,
                totalDataCopied, totalDataCopiedUncompressed, averageSpeed, dataCopyDuration);
    }

    public void reportNextLiveJobDataCopy() {
        synchronized (LOCK) {
            // Generate live jobLiveDataCopyReports only if at least first report was reported and data copy has not finished yet
            if (dataCopyStartTime == null || dataCopyEndTime != null) {
                return;
            }
            doReportNextLiveJobDataCopy(false);
        }
    }

    /**
     * Caller must hold LOCK.
     */
    private void doReportNextLiveJobDataCopy(boolean isLast) {
        // Normally this report covers the 15s range following the previous report.
        // At the end of data copy the very last report is added, ending at the current time.
        JobDataCopyReport lastJobDataCopyReport = !jobLiveDataCopyReports.isEmpty() ? jobLiveDataCopyReports.get(jobLiveDataCopyReports.size() - 1) : null;
        DateTime reportRangeStartTime = lastJobDataCopyReport != null ? lastJobDataCopyReport.getReportTime() : dataCopyStartTime;
        DateTime reportRangeEndTime = isLast ? DatetimeUtils.getCurrentDatetime() : reportRangeStartTime.plus(15 * 1000L);

        // The range end is the current time, which can be earlier than the previous report's time
        // because that range was stretched 15 s ahead.
        if (isLast && reportRangeEndTime.isBefore(reportRangeStartTime)) {
            // Edge case when last report was generated for range +15s but the job finished earlier. Use previous 15s range in that case instead
            reportRangeStartTime = reportRangeStartTime.minus(15 * 1000L);
        }

        JobDataCopyReport jobDataCopyReport = calculateLiveJobDataCopyReport(reportRangeStartTime, reportRangeEndTime, lastJobDataCopyReport, isLast);
        jobLiveDataCopyReports.add(jobDataCopyReport);

        // Prevent memory footprint for large jobs for which we would have to store thousands of live reports
        if (jobLiveDataCopyReports.size() > 10000) {
            if (jobLiveDataCopyReports.get(0).isDataCopyInProgress()) {
                accumulatedDataCopyDuration += jobLiveDataCopyReports.get(0).getDataCopyDuration();
            }

            jobLiveDataCopyReports.remove(0);
        }
    }

    private JobDataCopyReport calculateLiveJobDataCopyReport(DateTime reportRangeStartTime, DateTime reportRangeEndTime,
                                                             JobDataCopyReport lastJobDataCopyReport, boolean isLast) {
        List<JobObjectDataCopyReport> aggregatedJobObjectDataCopyReport = new ArrayList<>();
        boolean dataCopyInProgress = false;

        for (StepRuntimeInfo sri : stepRuntimeInfoMap.values()) {
            List<JobObjectDataCopyReport> sriJobObjectDataCopyReports = sri.getJobObjectDataCopyReports();
            if (sriJobObjectDataCopyReports.isEmpty()) {
                // No data copy reported for this step yet - continue with the other steps
                continue;
            } else {
                if (sri.isDataCopyInProgress()) {
                    // If one or more sri's are in progress mark this whole JOB execution as still in progress
                    dataCopyInProgress = true;
                }
            }

            int size = sriJobObjectDataCopyReports.size();
            // Walks each step's reports newest first, so this relies on reports being appended in
            // time order.
            for (int i = size - 1; i >= 0; --i) {
                JobObjectDataCopyReport sriJobObjectDataCopyReport = sriJobObjectDataCopyReports.get(i);

                // Take the latest object report of each SRI that lies before the range end (any report for the last one)
                DateTime reportTime = sriJobObjectDataCopyReport.getReportTime();
                // For the last report the newest object report is taken whatever its time, so data
                // reported after the range end still counts.
                if (reportTime.isBefore(reportRangeEndTime) || isLast) {
                    aggregatedJobObjectDataCopyReport.add(sriJobObjectDataCopyReport);
                    // Disregard all previous objects of this SRI to prevent duplicated reporting
                    break;
                }
            }
        }

        long lastTotalDataCopiedUncompressed = lastJobDataCopyReport == null ? 0 : lastJobDataCopyReport.getTotalDataCopiedUncompressed();

        long totalDataCopied = 0;
        long totalDataCopiedUncompressed = 0;
        // The job totals are the sum of each step's newest report in range. Each step report is
        // therefore treated as a running total, not an increment.
        for (JobObjectDataCopyReport joReport : aggregatedJobObjectDataCopyReport) {
            totalDataCopied += joReport.getTotalDataCopied();
            totalDataCopiedUncompressed += joReport.getTotalDataCopiedUncompressed();
        }

        // Whole seconds only, so a range of 900 ms counts as 0.
        long dataCopyDuration = Seconds.secondsBetween(reportRangeStartTime, reportRangeEndTime).getSeconds();
        if (dataCopyDuration == 0 && totalDataCopiedUncompressed > lastTotalDataCopiedUncompressed) {
            // If a report has data copy it cannot have live speed 0 B/s => this covers very quick jobs that reported in less than a second
            // and also the last live report's speed
            dataCopyDuration = 1;
        }

        // Speed is the growth since the previous live report over the range. Example: previous
        // total 1,000,000, current 4,000,000 and 15 s give 200,000 per second.
        long averageSpeed = dataCopyDuration == 0 ? 0 : ((totalDataCopiedUncompressed - lastTotalDataCopiedUncompressed) / dataCopyDuration);

        // Keep the latest totals
        this.totalDataCopied = totalDataCopied;
        this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;

        alerter.l7info("services.jobrunner.job.run.live.report",
                dataCopyInProgress,
                RenderingUtils.prettyBiPS(averageSpeed),
                RenderingUtils.prettyBytes(totalDataCopied),
                RenderingUtils.prettyBytes(totalDataCopiedUncompressed),
                RenderingUtils.prettyBytes(lastTotalDataCopiedUncompressed),
                reportRangeEndTime);
        return new JobDataCopyReport(reportRangeEndTime, dataCopyInProgress,
                totalDataCopied, totalDataCopiedUncompressed, averageSpeed, dataCopyDuration);
    }

    // Reset finished stepRuntime if it was finished before (only retrying waiting jobs can do that)
    // - it forgets the old data copy end, so the step counts as not finished again
    private void resetFinishedDataCopyState(StepRuntimeInfo stepRuntimeInfo) {
        // Also reached while LOCK is already held; Java monitors are reentrant.
        synchronized (LOCK) {
            if (stepRuntimeInfo.isDataCopyFinished()) {
                stepRuntimeInfo.resetDataCopyEndTime();
                // Step is no longer finished - revert its previously reported finish
                --dataCopyFinishedCount;
                dataCopyEndTime = null;
            }
        }
    }

    public void processChildDataCopyFinish(Long jobExecutionStepId, DateTime finishTime) {
        synchronized (LOCK) {
            stepRuntimeInfoMap.get(jobExecutionStepId).processChildDataCopyFinish(finishTime);
        }
    }

    public List<JobDataCopyReport> getJobLiveDataCopyReports() {
        synchronized (LOCK) {
            return new ArrayList<>(jobLiveDataCopyReports);
        }
    }

    public JobDataCopyReport getFinalJobDataCopyReport() {
        return finalJobDataCopyReport;
    }

    public boolean isDataCopyStarting() {
        return dataCopyStartTime == null;
    }

    public boolean isDataCopyInProgress() {
        synchronized (LOCK) {
            return dataCopyStartTime != null && dataCopyEndTime == null;
        }
    }

    public boolean isDataCopyFinished() {
        synchronized (LOCK) {
            return dataCopyStartTime != null && dataCopyEndTime != null;
        }
    }

    public Map<JOB_CHANGE_TYPE, Integer> getAppliedChanges() {
        Map<JOB_CHANGE_TYPE, Integer> changeMap;
        synchronized (LOCK) {
            changeMap = new HashMap<>(2);
            for (JOB_CHANGE_TYPE type : JOB_CHANGE_TYPE.values()) {
                changeMap.put(type, 0);
            }

            for (StepRuntimeInfo sri : stepRuntimeInfoMap.values()) {
                Map<JOB_CHANGE_TYPE, Boolean> stepMap = sri.getAppliedChanges();
                // Each step counts at most once per change type, since its map only records that
                // the change was applied.
                for (Map.Entry<JOB_CHANGE_TYPE, Boolean> entry : stepMap.entrySet()) {
                    Integer currentValue = changeMap.get(entry.getKey());
                    changeMap.put(entry.getKey(), ++currentValue);
                }
            }
        }
        return changeMap;
    }

    public Map<JobExecutionStep.STATE, Integer> getStepStates() {
        synchronized (LOCK) {
            return new HashMap<>(stepStates);
        }
    }

    public Set<Long> getUsedSourceTransporters() {
        synchronized (LOCK) {
            return new HashSet<>(usedSourceTransporters);
        }
    }

    public Set<Long> getUsedTargetTransporters() {
        synchronized (LOCK) {
            return new HashSet<>(usedTargetTransporters);
        }
    }

    public List<String> getFailedJobActions() {
        return new ArrayList<>(failedJobActions);
    }

    public List<String> getStoppedJobActions() {
        return stoppedJobActions;
    }

    public Map<Long, StepRuntimeInfo> getStepRuntimeInfoMap() {
        synchronized (LOCK) {
            return new HashMap<>(stepRuntimeInfoMap);
        }
    }

    public StepRuntimeInfo getStepRuntimeInfo(Long executionStepId) {
        synchronized (LOCK) {
            return stepRuntimeInfoMap.get(executionStepId);
        }
    }

    public long getTotalDataCopied() {
        return totalDataCopied;
    }

    public long getTotalDataCopiedUncompressed() {
        return totalDataCopiedUncompressed;
    }

    public int getPlannedJobObjectCount() {
        return plannedJobObjectCount;
    }

    public DateTime getJobStarted() {
        return jobStarted;
    }

    public boolean isMainRunWasStopped() {
        return mainRunWasStopped;
    }
}
