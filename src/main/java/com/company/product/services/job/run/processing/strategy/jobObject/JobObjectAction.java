/*
 * Contract for a per-object action. It accepts configuration, carries its activity type and a stop
 * listener, can be told to stop, and receives job messages for an object run context.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

public interface JobObjectAction {

    void configure(final Object configuration);

    /**
     * In AbstractJobObjectAction this listener is what isStopped reads, so it must be set first.
     */
    void setStopListener(final StopListener stopListener);

    /**
     * Stops the current execution of given job object.
     */
    void stop();

    void setActivityType(final EventConstants.ACTIVITY activity);

    EventConstants.ACTIVITY getActivityType();

    void post(final JobObjectRunContext jobObjectRunContext, final CommonConstants.JOB_MESSAGE message);
}
