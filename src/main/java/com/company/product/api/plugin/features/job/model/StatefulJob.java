/*
 * setCustomState returns the job itself, so the call can be chained.
 */
package com.company.product.api.plugin.features.job.model;

/**
 * A job that resumes from the custom state the plugin reported on an earlier run.
 */
public interface StatefulJob extends Job {

    StatefulJob setCustomState(byte[] customState);
}
