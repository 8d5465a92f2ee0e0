/*
 * Base for site-recovery precondition actions. It builds an ICT request for one action object,
 * runs it through the ICT service and records the outcome in the action item context so later
 * steps can read it. When the source item is discovery-aware and the check flags it as invalid or
 * missing, a system setting decides whether its discovery item is queued for a refresh after the
 * job run. Subclasses supply run() and decide how the returned response maps to a result.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.enforcePrecondition.precondition;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.precondition.IctActionObjectState;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@SuppressWarnings("Duplicates")
public abstract class AbstractEnforcePreconditions extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired protected SavepointService        savepointService;
    @Autowired protected JobService              jobService;
    @Autowired protected IctService              ictService;
    @Autowired protected VolatileObjectService   volatileObjectService;
    /**
     * The qualifier picks the bean named SettingsService; here it is read for the auto-remove
     * setting.
     */
    @Autowired @Qualifier("SettingsService") protected SettingsService settingsService;


    /**
     * Returns the raw ICT response. An IctServiceException from the service reaches the caller,
     * while errors while scheduling the refresh are only reported.
     */
    protected RunIctOnSourceObjectResponse runIctOnActionObject(SiteRecoveryAction action, SourceObject actionObject,
                                                                Identifiable sourceItem, JobRunContext context,
                                                                RunSiteRecoveryActionItemContext actionItemContext) throws IctServiceException {

        // The parent entity's state is taken into account during the check (flag false), and the
        // activity comes from the action, so the object is judged in the context of that action.
        RunIctOnSourceObjectRequest runIctOnSourceObjectRequest = new RunIctOnSourceObjectRequest().setReason(IctService.REASON.JOB_RUN)
                                                        .setSourceObject(actionObject)
                                                        .setSourceObjectParent(action)
                                                        .setIgnoreParentEntityStateDuringIct(false)
                                                        .setActivity(action.getActivity());
        RunIctOnSourceObjectResponse response = ictService.runIctOnSourceObject(runIctOnSourceObjectRequest);

        // The state is recorded before the refresh handling, so it is present even when that
        // handling throws.
        actionItemContext.addActionState(new IctActionObjectState(response));

        // invalid or missing hypervisor items may schedule a refresh of their discovery item
        boolean hvPlugin = (sourceItem instanceof DiscoveryItemAware);
        // A refresh needs both conditions: the item is DiscoveryItemAware, and at least one of the
        // two flags is set. For example, a non-hypervisor item flagged invalid is left alone.
        if (hvPlugin && (response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_INVALID)
                         || response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST))
        ) {
            try {

                // The second argument, false, is the fallback value for this setting.
                boolean autoRemoveNotFoundOrInvalid = settingsService.getBooleanValue("system.job.auto.remove.inaccessible.vm", false);
                if (autoRemoveNotFoundOrInvalid) {
                    // The item is reattached inside a read so its discovery item can be reached.
                    // Its VID is added to the post-run actions instead of being refreshed now, so
                    // the refresh happens after the job run.
                    gr.read(() -> {
                        Identifiable source2 = gr.reattach(sourceItem);
                        String diVid = InventoryTypeService.toVid(((DiscoveryItemAware) source2).getDiscoveryItem());
                        context.getPostRunActions().getDiToUpdate().add(diVid);
                    });

                    alerter.l7info("services.jobrunner.jo.action.preconditions.planning.di.refresh");
                }
            } catch (Exception e) {
                // The error is reported and swallowed, so the ICT response is still returned to
                // the caller.
                alerter.error(e);
            }
        }

        return response;
    }
}
