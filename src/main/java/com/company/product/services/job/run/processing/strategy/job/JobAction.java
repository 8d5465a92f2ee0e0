/*
 * Contract for one job-level step. It takes free-form configuration, carries the activity type it
 * was created for, can be stopped with a stop type and a collection of forced vids, and receives
 * job messages through post.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Collection;

public interface JobAction {

    void configure(Object configuration);

    void setActivityType(EventConstants.ACTIVITY activity);
    EventConstants.ACTIVITY getActivityType();

    void stop(JobRunTask.STOP_TYPE type, Collection<String> forcedVids);

    void post(JobRunContext jobRunContext, CommonConstants.JOB_MESSAGE message);
}
