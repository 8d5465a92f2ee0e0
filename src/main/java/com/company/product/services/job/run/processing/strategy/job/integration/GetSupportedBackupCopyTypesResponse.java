/*
 * Holds the job types an integration reports. The constructor stores the given list reference
 * itself, and getTypes returns that same list.
 */
package com.company.product.services.job.run.processing.strategy.job.integration;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

public class GetSupportedBackupCopyTypesResponse {

    private List<Job.TYPE> types;

    public GetSupportedBackupCopyTypesResponse(final List<Job.TYPE> jobTypes) {
        types = jobTypes;
    }

    public List<Job.TYPE> getTypes() {
        return types;
    }
}
