/*
 * Receives job progress reports for one site recovery action item, forwards the progress number to
 * a ProgressListener and writes a log line with the state, source, target and copied byte totals.
 * Each report runs through RunAsService under the account given at construction, with the
 * alerter's log prefix set to the one captured when the listener was built and reset afterwards.
 * Transport mode and logical step reports are accepted and ignored. The last report handled
 * without error is kept for getLastReport.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Set;

public class SiteRecoveryActionItemProgressListener implements JobProgressListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private String sourceName;
    private String targetName;
    private AccountInfo accountInfo;

    private JobStateInfo lastReport = null;

    private ProgressListener progressListener;
    /**
     * Captured once in the constructor so every report logs under the creator's prefix, whatever
     * prefix the alerter holds when report is called.
     */
    private final String parentThreadLogPrefix;

    public SiteRecoveryActionItemProgressListener(Alerter alerter,
                                                  RunAsService runAsService,
                                                  String sourceName,
                                                  String targetName,
                                                  AccountInfo accountInfo,
                                                  ProgressListener progressListener) {
        this.alerter = alerter;
        this.parentThreadLogPrefix = alerter.getLogPrefix();
        this.runAsService = runAsService;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.accountInfo = accountInfo;
        this.progressListener = progressListener;
    }

    @Override
    public boolean report(JobStateInfo raw) {

        // A one-slot array lets the lambda hand its outcome back, since a lambda cannot assign a
        // local variable of the enclosing method.
        Boolean[] result = new Boolean[1];

        runAsService.runAsNoException(
            () -> {
                try {

                    alerter.setLogPrefix(parentThreadLogPrefix);

                    long totalCopied = 0;
                    long totalCopiedUncompressed = 0;

                    // Byte totals stay 0 for report types that are not DataTransferInfo.
                    if (raw instanceof DataTransferInfo) {
                        totalCopied = ((DataTransferInfo) raw).getTotalCopied();
                        totalCopiedUncompressed = ((DataTransferInfo) raw).getTotalCopiedUncompressed();
                    }

                    Job.JobState jobState = raw.getState();
                    // Reports that are not UnfinishedJobStateInfo count as complete and get 10000;
                    // the log divides by 100, so that shows as 100.0, and a progress of 2550 shows
                    // as 25.5.
                    Integer progress = raw instanceof UnfinishedJobStateInfo ?
                        ((UnfinishedJobStateInfo) raw).getProgress().intValue() : 10000;

                    reportStateAndProcess(jobState, progress, totalCopied, totalCopiedUncompressed);
                    // Updated only after the progress was forwarded and logged, so a report that
                    // threw does not replace the previous one.
                    lastReport = raw;

                    result[0] = true;
                } catch (Exception e) {
                    alerter.error(e);
                    result[0] = false;
                } finally {
                    // Runs on both paths so the borrowed prefix does not stay on the alerter after
                    // this report.
                    alerter.resetLogPrefix();
                }
            },

            accountInfo
        );

        return result[0];
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORTER_MODE> transportModes, boolean isSource) {
        //Intentionally empty - do nothing
    }

    public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepInfo) {
        //Intentionally empty - do nothing
        return true;
    }

    /**
     * Progress goes to the ProgressListener unscaled, while the log line shows it divided by 100
     * next to byte totals rendered by RenderingUtils.prettyBytes.
     */
    private void reportStateAndProcess(Job.JobState state, Integer progress, Long totalCopied, long totalCopiedUncompressed) {
        progressListener.report(progress);
        alerter.l7info("services.jobrunner.jo.action.vm.processing.report.received",
            state,
            progress / 100f,
            sourceName,
            targetName,
            RenderingUtils.prettyBytes(totalCopied),
            RenderingUtils.prettyBytes(totalCopiedUncompressed),
            ""
        );
    }
}
