/*
 * Carries the job types reported by getSupportedBackupCopyTypes; the constructor keeps the passed
 * list reference and getTypes returns that same reference.
 */
package com.company.product.services.job.run.processing.strategy.jobObject.integration;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

public class GetSupportedBackupCopyTypesResponse {
    private List<Job.TYPE> types;

    public GetSupportedBackupCopyTypesResponse(List<Job.TYPE> types) {
        this.types = types;
    }

    public List<Job.TYPE> getTypes() {
        return types;
    }

}
