/*
 * Pairs a job with a retention policy. Both are fixed in the constructor and can only be read
 * afterwards. Neither is null-checked, so a null argument comes back unchanged from its getter.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.services.job.management.core.model.Job;

public class SaveJobRetentionPolicyRequest {
    private Job job;
    private RetentionPolicyDto retentionPolicy;

    public SaveJobRetentionPolicyRequest(Job job, RetentionPolicyDto retentionPolicy) {
        this.job = job;
        this.retentionPolicy = retentionPolicy;
    }

    public Job getJob() {
        return job;
    }

    public RetentionPolicyDto getRetentionPolicy() {
        return retentionPolicy;
    }

}
