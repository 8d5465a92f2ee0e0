/*
 * Adapts the plugin's job progress reports to the session's ProgressListener and answers each
 * report with whether the session may go on.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.core.progress.ProgressListener;

import java.util.List;
import java.util.Set;

/**
 * Passes the progress the plugin reports for a bare metal recovery on to the progress of the recovery session.
 */
public class BmrProgressListener implements JobProgressListener {

    private final ProgressListener progressListener;
    /**
     * Null until the first report; after that, the latest report of any kind, even one whose
     * progress was not forwarded.
     */
    private JobStateInfo lastReport;

    public BmrProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Returns false once the session was stopped, which tells the plugin to stop.
     */
    @Override
    public boolean report(JobStateInfo jobStateInfo) {
        lastReport = jobStateInfo;
        // Only an unfinished report with a progress value is forwarded; finished reports and null
        // progress are recorded but not passed on.
        if (jobStateInfo instanceof UnfinishedJobStateInfo && ((UnfinishedJobStateInfo) jobStateInfo).getProgress() != null) {
            progressListener.report(((UnfinishedJobStateInfo) jobStateInfo).getProgress());
        }
        // Checked after forwarding, so the call that sees the stop still passes its progress on.
        return !progressListener.isStopped();
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORTER_MODE> transportModes, boolean isSource) {
        // A recovery session shows no transport modes.
    }

    @Override
    public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) {
        // The steps are dropped; only the stop answer is given.
        return !progressListener.isStopped();
    }
}
