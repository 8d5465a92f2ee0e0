/*
 * Carries the inputs for checking one job against licensing: the job, a licensing state and two
 * optional socket limits. Each setter stores its value and returns the same instance, so a request
 * can be built in one chained expression.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.model.LicensingState;

public class CheckJobRequest {
    private Job job;
    private LicensingState state;
    /**
     * Both limits are Integer, so an unset limit reads back as null rather than 0, and null stays
     * distinct from a limit of zero.
     */
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;

    public Job getJob() {
        return job;
    }

    public CheckJobRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public LicensingState getState() {
        return state;
    }

    public CheckJobRequest setState(LicensingState state) {
        this.state = state;
        return this;
    }

    public Integer getGlobalSocketLimit() {
        return globalSocketLimit;
    }

    public CheckJobRequest setGlobalSocketLimit(Integer globalSocketLimit) {
        this.globalSocketLimit = globalSocketLimit;
        return this;
    }

    public Integer getGlobalSocketLimitForRtr() {
        return globalSocketLimitForRtr;
    }

    public CheckJobRequest setGlobalSocketLimitForRtr(Integer globalSocketLimitForRtr) {
        this.globalSocketLimitForRtr = globalSocketLimitForRtr;
        return this;
    }
}
