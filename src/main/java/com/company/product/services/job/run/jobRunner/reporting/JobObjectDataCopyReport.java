/*
 * Holds one data copy sample for a single job execution step: its report time, whether copying
 * finished, and the current and previous totals, each compressed and uncompressed. Fields are set
 * only by the constructor.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import org.joda.time.DateTime;

public class JobObjectDataCopyReport {

    private DateTime reportTime;
    private boolean dataCopyFinished;

    private long totalDataCopiedPrevious;
    private long totalDataCopiedUncompressedPrevious;

    private long totalDataCopied;
    private long totalDataCopiedUncompressed;

    /**
     * The current totals come before the previous ones, the reverse of the field order, so
     * positional callers must follow this signature. JobObjectRunListener passes all four through,
     * while the aggregating listener passes 0 for both previous totals.
     */
    public JobObjectDataCopyReport(DateTime reportTime,
            boolean dataCopyFinished,
            long totalDataCopied,
            long totalDataCopiedUncompressed,
            long totalDataCopiedPrevious,
            long totalDataCopiedUncompressedPrevious) {
        this.reportTime = reportTime;
        this.dataCopyFinished = dataCopyFinished;
        this.totalDataCopied = totalDataCopied;
        this.totalDataCopiedUncompressed = totalDataCopiedUncompressed;
        this.totalDataCopiedPrevious = totalDataCopiedPrevious;
        this.totalDataCopiedUncompressedPrevious = totalDataCopiedUncompressedPrevious;
    }

    public long getTotalDataCopiedPrevious() {
        return totalDataCopiedPrevious;
    }

    public long getTotalDataCopiedUncompressedPrevious() {
        return totalDataCopiedUncompressedPrevious;
    }

    public DateTime getReportTime() {
        return reportTime;
    }

    public boolean isDataCopyFinished() {
        return dataCopyFinished;
    }

    public long getTotalDataCopied() {
        return totalDataCopied;
    }

    public long getTotalDataCopiedUncompressed() {
        return totalDataCopiedUncompressed;
    }
}
