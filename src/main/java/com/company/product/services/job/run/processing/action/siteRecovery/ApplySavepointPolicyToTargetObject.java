/*
 * Applies the job's savepoint retention settings to the target of a replication object during a
 * site recovery action item. run skips the item when the job run is stopped and otherwise calls
 * applyPolicy. applyPolicy passes the object and its job through gr.reattach, rejects any
 * retention mode other than RULESET, builds an ApplySavepointPolicyRequest from the job options
 * and hands it to the savepoint service. applyPolicy logs its own errors instead of throwing, so a
 * rejected mode or a service error still ends with run returning succeeded.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryApplySavepointPolicyToTargetObject")
@Scope("prototype")
public class ApplySavepointPolicyToTargetObject extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired private SavepointService savepointService;

    @Override public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // A stopped run skips the item with an info message rather than failing it.
            if (request.getJobRunContext().isStopped()) {
                alerter.l7info("services.jobrunner.jo.action.vm.sp.check.skip.stop");
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            applyPolicy(request);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Exception e) {
            // applyPolicy catches every throwable itself, so this catch only sees exceptions from
            // the stop check or its logging.
            return RunSiteRecoveryActionItemResponse.failed(e);
        }
    }

    private void applyPolicy(RunSiteRecoveryActionItemRequest request) {
        try {
            JobObject replicationJobObject = gr.reattach(request.getActionItemContext().getReplicationJobObject());
            Job job = gr.reattach(replicationJobObject.getJob());
            final JobOptions jobOptions = job.getJobOptions();
            JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = jobOptions.getSavepointRetentionMode();
            // A null mode is accepted like RULESET. Any other mode throws, and the catch below
            // only logs it.
            if (savepointRetentionMode != null && !JobOptions.SAVEPOINT_RETENTION_MODE.RULESET.equals(savepointRetentionMode)) {
                throw new FeatureNotSupportedException(Lang.get("services.jobrunner.jo.action.sp.retention.not.supported", savepointRetentionMode));
            }

            // Without a target vid there is no object to apply the policy to, and the step ends
            // without calling the service.
            if (replicationJobObject.getTargetVid() != null) {
                ApplySavepointPolicyRequest applyRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override public <T> T execute() {
                                // The closure reattaches the job again and reads the counts from
                                // that result; the outer jobOptions is used only for the
                                // retention-mode check. The timezone comes from the job's
                                // resolveTimezone.
                                Job            localJob        = gr.reattach(job);
                                JobOptions     localJobOptions = localJob.getJobOptions();
                                ApplySavepointPolicyRequest request = new ApplySavepointPolicyRequest()
                                        .setMaxSavepointCount(localJobOptions.getMaxSavepointCount())
                                        .setKeepDayCount(localJobOptions.getKeepDayCount())
                                        .setKeepMonthCount(localJobOptions.getKeepMonthCount())
                                        .setKeepWeekCount(localJobOptions.getKeepWeekCount())
                                        .setKeepYearCount(localJobOptions.getKeepYearCount())
                                        .setKeepImmutableSavepointCount(localJobOptions.getKeepImmutableCount())
                                        .setTargetObjectVid(replicationJobObject.getTargetVid())
                                        .setTargetTimezoneId(localJob.resolveTimezone());

                                // Unchecked cast to the caller's type parameter; the closure
                                // returns the built request.
                                return (T) request;
                            }
                        }
                );

                savepointService.applySavepointPolicy(applyRequest);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
