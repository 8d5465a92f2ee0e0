/*
 * Request that carries the job for a wait on transporter deployments and extends
 * AbstractStoppableRequest; setJob returns this, so calls can be chained.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.job.management.core.model.Job;

public class WaitForTransporterDeploymentsRequest extends AbstractStoppableRequest {
    private Job job;

    public Job getJob() {
        return job;
    }

    public WaitForTransporterDeploymentsRequest setJob(Job job) {
        this.job = job;
        return this;
    }
}
