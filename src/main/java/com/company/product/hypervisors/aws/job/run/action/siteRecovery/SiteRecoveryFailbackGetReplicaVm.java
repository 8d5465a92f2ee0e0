/*
 * Prototype-scoped Spring action for AWS failback that finds the replica of a site recovery object
 * and records its failover target. run reattaches the request's site recovery object and loads the
 * AMI named by its source vid from inventory. When that AMI has a failover target vid, run stores
 * that vid in the request's action item context, where
 * SiteRecoveryFailbackInitActionObject.getReplicaVm later reads it. Otherwise it returns a failed
 * response with a localized message.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailbackGetReplicaVm")
@Scope("prototype")
public class SiteRecoveryFailbackGetReplicaVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            Ami ami = InventoryUtils.get(gr, actionObject.getSourceVid());
            // A missing AMI and an AMI without a failover target both count as no replica. This
            // failure is returned as an ordinary failed response, without setCanRetry(false).
            if (ami == null || ami.getFailoverTargetVid() == null) {
                return RunSiteRecoveryActionItemResponse
                        .failed(Lang.get("aws.services.job.execution.site.recovery.replica.not.exist"));
            }
            request.getActionItemContext().setFailoverTargetVid(ami.getFailoverTargetVid());
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
