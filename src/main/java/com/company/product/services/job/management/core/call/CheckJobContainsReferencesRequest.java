/*
 * Carries the inputs for checking whether a job contains references: the job itself and a vid, two
 * flags that choose whether current and schedule information are included, an optional callback,
 * and a job filter. Every setter returns this so calls can be chained. The flags start false and
 * the job, vid and callback start null until set.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.core.closure.ExecuteClosure2;
import com.company.product.services.job.management.core.model.Job;

public class CheckJobContainsReferencesRequest {
    private Job job;
    private String vid;
    private boolean includeCurrentInfo;
    private boolean includeScheduleInfo;
    /**
     * Stays null unless setCallback is called, so code reading it must allow for a missing
     * callback.
     */
    private ExecuteClosure2 callback;
    /**
     * Defaults to ALL, so a request that never calls setFilter still has a filter; setFilter(null)
     * would replace it with null.
     */
    private Job.FILTER_TYPE filter = Job.FILTER_TYPE.ALL;

    public String getVid() {
        return vid;
    }

    public CheckJobContainsReferencesRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public CheckJobContainsReferencesRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public boolean isIncludeCurrentInfo() {
        return includeCurrentInfo;
    }

    public CheckJobContainsReferencesRequest setIncludeCurrentInfo(boolean includeCurrentInfo) {
        this.includeCurrentInfo = includeCurrentInfo;
        return this;
    }

    public boolean isIncludeScheduleInfo() {
        return includeScheduleInfo;
    }

    public CheckJobContainsReferencesRequest setIncludeScheduleInfo(boolean includeScheduleInfo) {
        this.includeScheduleInfo = includeScheduleInfo;
        return this;
    }

    public ExecuteClosure2 getCallback() {
        return callback;
    }

    public CheckJobContainsReferencesRequest setCallback(ExecuteClosure2 callback) {
        this.callback = callback;
        return this;
    }

    public Job.FILTER_TYPE getFilter() {
        return filter;
    }

    public CheckJobContainsReferencesRequest setFilter(Job.FILTER_TYPE filter) {
        this.filter = filter;
        return this;
    }
}
