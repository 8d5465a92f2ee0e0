/*
 * Carries one job, the reason for running ICT on it and an async flag as a stoppable request. The
 * fields are set only by the constructor and read through Lombok getters.
 */
package com.company.product.services.ict.call;

import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.core.request.SupportsAsyncExecution;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.Job;
import lombok.Getter;

@Getter
public class RunIctOnJobRequest extends AbstractStoppableRequest implements SupportsAsyncExecution {

    private Job job;
    private IctService.REASON reason;
    private boolean async;

    public RunIctOnJobRequest(Job job, IctService.REASON reason, boolean async) {
        this.job = job;
        this.reason = reason;
        this.async = async;
    }
}
