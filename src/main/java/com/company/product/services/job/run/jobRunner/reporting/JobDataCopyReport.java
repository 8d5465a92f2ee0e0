/*
 * Holds one job-level data copy sample: its time, whether copying was still in progress,
 * compressed and uncompressed totals, average speed and duration. Fields are set only by the
 * constructor, and reports order by report time alone.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import org.joda.time.DateTime;

public class JobDataCopyReport implements Comparable<JobDataCopyReport> {
    private DateTime reportTime;
    private boolean dataCopyInProgress;
    private long totalDataCopied;
    private long totalDataCopiedUncompressed;
    private long averageSpeed;
    private long dataCopyDuration;

    public JobDataCopyReport(DateTime reportTime,
            boolean dataCopyInProgress,
            long totalDataCopied,
            long totalDataCopiedUncompressed,
            long averageSpeed,
            long dataCopyDuration) {
        this.reportTime = reportTime;
        this.dataCopyInProgress = dataCopyInProgress;
        this.totalDataCopied = totalDataCopied;
        this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;
        this.averageSpeed = averageSpeed;
        this.dataCopyDuration = dataCopyDuration;
    }

    public DateTime getReportTime() {
        return reportTime;
    }

    public boolean isDataCopyInProgress() {
        return dataCopyInProgress;
    }

    public long getTotalDataCopied() {
        return totalDataCopied;
    }

    public long getTotalDataCopiedUncompressed() {
        return totalDataCopiedUncompressed;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public long getDataCopyDuration() {
        return dataCopyDuration;
    }

    @Override
    public int compareTo(JobDataCopyReport o) {
        // Two reports with equal times compare as 0 whatever their other fields, so a sorted set
        // holds only one of them. The report time of this instance must be non-null.
        return getReportTime().compareTo(o.getReportTime());
    }
}
