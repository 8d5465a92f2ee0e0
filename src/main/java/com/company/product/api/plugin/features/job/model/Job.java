/*
 * Marks a job and defines the states that JobStateInfo reports for a run.
 */
package com.company.product.api.plugin.features.job.model;

/**
 * A job the plugin runs for one job object.
 */
public interface Job {

    enum JobState {
        RUNNING,
        DATA_COPY,
        STOPPED,
        FAILED,
        SUCCEEDED
    }
}
