/*
 * Supplies the request's own site recovery object to the shared refresh logic, so that object's
 * source and target VMs are refreshed; as a prototype-scoped bean, each lookup gets a new
 * instance.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.refresh;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryRefreshActionObjectResources")
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class SiteRecoveryRefreshActionObjectResources extends AbstractSiteRecoveryRefreshSourceObjectResources {

    @Override
    protected SourceObject getSourceObject(RunSiteRecoveryActionItemRequest request) {
        // Taken directly from the request rather than from the action item context.
        return request.getSiteRecoveryObject();
    }
}
