/*
 * Wraps a collection of string ids given at construction, keeping the caller's collection as
 * passed.
 */
package com.company.product.services.job.run.jobRunner.call;

import java.util.Collection;

public class StartJobExecutionResponse {
    private Collection<String> diToUpdate;

    public StartJobExecutionResponse(Collection<String> diToUpdate) {
        this.diToUpdate = diToUpdate;
    }

    public Collection<String> getDiToUpdate() {
        return diToUpdate;
    }
}
