/*
 * Checks a site-recovery action's source object against its preconditions and turns the outcome
 * into an action-item response. The check itself is done by runIctOnActionObject in the parent
 * class. A FAIL result becomes a failed response and a SKIP result a skipped one; any other result
 * is success. The retry flag always comes from the check's own shouldRetry. Any throwable is
 * reported and turned into a retryable failure. It is meant to run once the item's resources are
 * locked, so the state it checks is the state later steps act on.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.enforcePrecondition;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.enforcePrecondition.precondition.AbstractEnforcePreconditions;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings("Duplicates")
@Component("SiteRecoveryVmEnforcePreconditionsAfterLock")
@Scope("prototype")
public class SiteRecoveryVmEnforcePreconditions extends AbstractEnforcePreconditions {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            SourceObject actionObject = request.getSiteRecoveryObject();
            // The resolved item is handed to the parent so it can tell whether this is a
            // hypervisor item that may need a discovery refresh.
            Identifiable sourceItem = InventoryUtils.getExisting(gr, actionObject.getSourceVid());

            // this MUST run after locking, otherwise source item can move and the check will work on old state...
            RunIctOnSourceObjectResponse response = runIctOnActionObject(request.getSiteRecoveryActionWithDetails(), actionObject, sourceItem, context, request.getActionItemContext());
            // FAIL and SKIP carry the same localized reason; only the kind of response and the
            // retry flag differ.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunSiteRecoveryActionItemResponse.failed().setCanRetry(response.shouldRetry())
                                                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));

            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunSiteRecoveryActionItemResponse.skipped().setCanRetry(response.shouldRetry())
                                                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            // Every RUN value other than FAIL and SKIP lands here and counts as success.
            return RunSiteRecoveryActionItemResponse.succeeded();

        } catch (Throwable t) {
            // Catching Throwable keeps any error from escaping to the action runner, and every
            // such failure is marked retryable whatever its cause.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
