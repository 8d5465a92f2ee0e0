/*
 * Mutable holder that pairs a volatile object with a job for a removal request. Neither field is
 * checked for null.
 */
package com.company.product.services.util.volatiles.integration.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.model.VolatileObject;

public class RemoveIntegrationVolatileObjectRequest {
    private VolatileObject volatileObject;
    private Job job;

    public VolatileObject getVolatileObject() {
        return volatileObject;
    }

    /**
     * Returns this rather than a copy, so chained setters all act on the same request.
     */
    public RemoveIntegrationVolatileObjectRequest setVolatileObject(VolatileObject volatileObject) {
        this.volatileObject = volatileObject;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public RemoveIntegrationVolatileObjectRequest setJob(Job job) {
        this.job = job;
        return this;
    }
}
