/*
 * Points the shared refresh logic at the replication job object held by the request's action item
 * context, so the source and target VMs of that replication object are refreshed instead of those
 * of the site recovery object.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.refresh;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryReplicationRefreshActionObjectResources")
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class SiteRecoveryReplicationRefreshActionObjectResources extends AbstractSiteRecoveryRefreshSourceObjectResources {

    @Override
    protected SourceObject getSourceObject(RunSiteRecoveryActionItemRequest request) {
        // Comes from the action item context, not from the request's site recovery object.
        return request.getActionItemContext().getReplicationJobObject();
    }
}
