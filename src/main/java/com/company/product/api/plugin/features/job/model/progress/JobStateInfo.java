/*
 * Every report carries a state from Job.JobState and a message.
 */
package com.company.product.api.plugin.features.job.model.progress;

import com.company.product.api.plugin.features.job.model.Job;

public interface JobStateInfo {

    Job.JobState getState();

    String getStateMessage();
}
