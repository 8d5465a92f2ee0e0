/*
 * Bundles the site recovery action, with its details, and the execution record that a request to
 * skip the action's items works on. Both fields start as null and are filled through chained
 * setters that return the request itself.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

@SuppressWarnings("Duplicates") public class SkipSiteRecoveryActionItemsRequest {

    /**
     * Neither field is checked for null here; the getters return whatever reference the setters
     * last received.
     */
    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private SiteRecoveryActionExecution siteRecoveryActionExecution;

    public SiteRecoveryAction getSiteRecoveryActionWithDetails() {
        return siteRecoveryActionWithDetails;
    }

    public SkipSiteRecoveryActionItemsRequest setSiteRecoveryActionWithDetails(SiteRecoveryAction siteRecoveryActionWithDetails) {
        this.siteRecoveryActionWithDetails = siteRecoveryActionWithDetails;
        return this;
    }

    public SiteRecoveryActionExecution getSiteRecoveryActionExecution() {
        return siteRecoveryActionExecution;
    }

    public SkipSiteRecoveryActionItemsRequest setSiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution) {
        this.siteRecoveryActionExecution = siteRecoveryActionExecution;
        return this;
    }
}
