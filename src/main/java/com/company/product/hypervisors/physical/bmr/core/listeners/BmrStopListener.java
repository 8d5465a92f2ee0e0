/*
 * Answers the plugin's stop polls from the recovery session's ProgressListener and keeps no stop
 * flag of its own.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.core.progress.ProgressListener;

/**
 * The plugin stops the recovery as soon as the session's progress listener was stopped.
 */
public class BmrStopListener implements JobStopListener {

    private final ProgressListener progressListener;

    public BmrStopListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isStopped() {
        // Read anew at every poll, so a stop shows at the next call.
        return progressListener.isStopped();
    }
}
