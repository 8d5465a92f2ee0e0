/*
 * A capability a plugin implements to hand out the JobService through which its jobs run.
 */
package com.company.product.api.plugin.factory;

import com.company.product.api.plugin.features.job.JobService;

/**
 * A plugin that runs jobs through a job service.
 */
public interface SupportsJobExecution {

    JobService getJobService();
}
