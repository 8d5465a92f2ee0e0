/*
 * Holds one job execution summary as a plain mutable bean: an execution state, two timestamps, a
 * job reference and a set of counters. Each field has a getter and setter pair, with no validation
 * and no derived values. Callers fill it field by field after the no-argument constructor, so
 * unset counters read as zero and unset references as null.
 */
package com.company.product.services.job.jobExecution.dto;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import org.joda.time.DateTime;

public class JobExecutionInfo {
    public static long ROOT_GROUP = -1L;

    private DateTime date;
    private JobExecution.STATE state;
    /**
     * Declared int while the other counters are long, so this value is limited to the int range.
     */
    private int totalAvailableJob;
    /**
     * Nothing here ties count to the per-outcome counters below; each is set on its own, so any
     * relation, such as count equalling their sum, must be kept by the code that fills the object.
     */
    private long count;
    private long runningCount;
    private long stopCount;
    private long failCount;
    private long successCount;
    private Job job;
    private DateTime started;

    public JobExecutionInfo() {
    }

    public DateTime getDate() {
        return date;
    }

    public JobExecution.STATE getState() {
        return state;
    }

    public int getTotalAvailableJob() {
        return totalAvailableJob;
    }

    public long getCount() {
        return count;
    }

    public long getRunningCount() {
        return runningCount;
    }

    public long getStopCount() {
        return stopCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public Job getJob() {
        return job;
    }

    public DateTime getStarted() {
        return started;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public void setState(JobExecution.STATE state) {
        this.state = state;
    }

    public void setTotalAvailableJob(int totalAvailableJob) {
        this.totalAvailableJob = totalAvailableJob;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setRunningCount(long runningCount) {
        this.runningCount = runningCount;
    }

    public void setStopCount(long stopCount) {
        this.stopCount = stopCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public void setStarted(DateTime started) {
        this.started = started;
    }
}
