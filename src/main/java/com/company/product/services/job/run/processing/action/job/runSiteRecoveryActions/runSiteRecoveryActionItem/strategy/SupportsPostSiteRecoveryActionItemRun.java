/*
 * Post-run for an item takes an item request and returns an item response, declaring no checked
 * exception.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * Post-run step of one site recovery action item.
 */
public interface SupportsPostSiteRecoveryActionItemRun {

    RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request);

    /**
     * Defaults to 1, the same as the main-run weight, so a post step needs no override unless it
     * should count differently.
     */
    default int getPostRunWeight() {
        return 1;
    }
}
