/*
 * A stop listener that reports stopped only while a run context is present and that context says
 * it is stopped.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

/**
 * Simple implementation for handling stop events for Job Object being processed at this time
 */
public class JobObjectStopListenerImpl extends DefaultStopListener {

    private JobObjectRunContext jobObjectRunContext;

    public JobObjectStopListenerImpl(@N JobObjectRunContext jobObjectRunContext) {
        this.jobObjectRunContext = jobObjectRunContext;
    }

    @Override
    public boolean isStopped() {
        return jobObjectRunContext != null && jobObjectRunContext.isStopped();
    }
}
