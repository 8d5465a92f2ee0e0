/*
 * Prepares the source VM of a replication object by installing an agent in the main run and
 * removing it in cleanup. run first asks PrepareSourceVmService whether installation can be
 * skipped, given two native-support flags that default to false. It then checks the VM power
 * state, which may already yield an agent holder; otherwise it installs the agent with a stop
 * callback. Any holder obtained is stored in the item context, and cleanup acts only when that
 * holder is present. Errors in both steps are logged rather than reported as failures, so the
 * result depends on whether the job run is stopped.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.PrepareSourceVmService;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryPrepareSourceVm")
@Scope("prototype")
public class PrepareSourceVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {
    @Autowired private PrepareSourceVmService prepareSourceVmService;

    @Override public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext context = request.getActionItemContext();
            SourceObject                             sourceObject = context.getReplicationJobObject();

            boolean isNativeVssSupported = isNativeVssSupported(sourceObject);
            boolean isNativeScriptExecutionSupported = isNativeScriptExecutionSupported(sourceObject);

            if (prepareSourceVmService.shouldSkipAgentInstallation(sourceObject, isNativeVssSupported, isNativeScriptExecutionSupported)) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            AgentHolder prematureAgentHolder = prepareSourceVmService.checkVmPowerState(sourceObject);
            // A non-null holder from the power-state check is stored as is and the install is
            // skipped. Cleanup will still receive this holder.
            if (prematureAgentHolder != null) {
                context.addActionState(prematureAgentHolder);
                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            InstallAgentResponse response = prepareSourceVmService
                    .installAgent(sourceObject, () -> request.getProgressListener().isStopped());
            // No host info means no holder is stored, so cleanup skips too. The item is skipped
            // with the failure reason as text, which reads "null" when no reason is given.
            if (response.getHostInfo() == null) {
                return RunSiteRecoveryActionItemResponse.skipped(String.valueOf(response.getFailureReason()));
            }

            context.addActionState(new AgentHolder(response.getHostInfo()));
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Also reached after a caught error, so an install failure ends as succeeded unless the
        // job run is stopped.
        return request.getJobRunContext().isStopped()
                ? RunSiteRecoveryActionItemResponse.stopped()
                : RunSiteRecoveryActionItemResponse.succeeded();
    }

    @Override public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext context = request.getActionItemContext();
            // The holder is present only when run stored one, either from the power-state check or
            // from a successful install.
            if (!context.hasActionState(AgentHolder.class)) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            SourceObject sourceObject = context.getReplicationJobObject();
            prepareSourceVmService.cleanupAgentInstall(sourceObject, context.getActionState(AgentHolder.class));

        } catch (Throwable e) {
            alerter.error(e);
        }

        return request.getJobRunContext().isStopped()
                ? RunSiteRecoveryActionItemResponse.stopped()
                : RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Both default to false. Subclasses that return true change what shouldSkipAgentInstallation
     * receives.
     */
    protected boolean isNativeVssSupported(SourceObject sourceObject) {
        return false;
    }

    protected boolean isNativeScriptExecutionSupported(SourceObject sourceObject) {
        return false;
    }

}
