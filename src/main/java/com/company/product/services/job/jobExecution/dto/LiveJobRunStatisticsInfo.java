package com.company.product.services.job.jobExecution.dto;

import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Dto represents the aggregated data copy statistics for a job
 */
public class LiveJobRunStatisticsInfo {

    /**
     * Indicates that data copy process is finished and {@link LiveJobRunStatisticsInfo#finalJobDataCopyReport}
     * property contains the final job data copy statistics
     */
    private boolean dataCopyFinished;

    /**
     * Indicates that data copy process is starting
     */
    private boolean dataCopyStarting;

    /**
     * Indicates that data copy process is in progress and {@link LiveJobRunStatisticsInfo#jobLiveDataCopyReports}
     * property contains the current job data copy statistics.
     */
    private boolean dataCopyInProgress;

    /**
     * job start time
     */
    private DateTime jobStarted;


    /**
     * the final job data copy statistics if {@link LiveJobRunStatisticsInfo#dataCopyFinished} is true
     */
    private JobDataCopyReport finalJobDataCopyReport;

    /**
     * the current job data copy statistics if {@link LiveJobRunStatisticsInfo#dataCopyInProgress} is true.
     */
    private List<JobDataCopyReport> jobLiveDataCopyReports;

    /**
     * The three flags are independent booleans. Nothing here keeps more than one of them from
     * being true, or ties a flag to its report being present.
     */
    public boolean isDataCopyFinished() {
        return dataCopyFinished;
    }

    public boolean isDataCopyStarting() {
        return dataCopyStarting;
    }

    public boolean isDataCopyInProgress() {
        return dataCopyInProgress;
    }

    public DateTime getJobStarted() {
        return jobStarted;
    }

    public JobDataCopyReport getFinalJobDataCopyReport() {
        return finalJobDataCopyReport;
    }

    /**
     * Returns the list the caller passed to the setter, or null if none was set.
     */
    public List<JobDataCopyReport> getJobLiveDataCopyReports() {
        return jobLiveDataCopyReports;
    }

    //region builder methods
    public LiveJobRunStatisticsInfo setDataCopyFinished(boolean dataCopyFinished) {
        // Each setter returns this so a caller can build the object in one chained expression.
        this.dataCopyFinished = dataCopyFinished;
        return this;
    }

    public LiveJobRunStatisticsInfo setDataCopyStarting(boolean dataCopyStarting) {
        this.dataCopyStarting = dataCopyStarting;
        return this;
    }

    public LiveJobRunStatisticsInfo setDataCopyInProgress(boolean dataCopyInProgress) {
        this.dataCopyInProgress = dataCopyInProgress;
        return this;
    }

    public LiveJobRunStatisticsInfo setJobStarted(DateTime jobStarted) {
        this.jobStarted = jobStarted;
        return this;
    }

    public LiveJobRunStatisticsInfo setFinalJobDataCopyReport(JobDataCopyReport finalJobDataCopyReport) {
        this.finalJobDataCopyReport = finalJobDataCopyReport;
        return this;
    }

    /**
     * The reference is stored as given, so later changes to the caller's list show up here.
     */
    public LiveJobRunStatisticsInfo setJobLiveDataCopyReports(List<JobDataCopyReport> jobLiveDataCopyReports) {
        this.jobLiveDataCopyReports = jobLiveDataCopyReports;
        return this;
    }
    //endregion
}
