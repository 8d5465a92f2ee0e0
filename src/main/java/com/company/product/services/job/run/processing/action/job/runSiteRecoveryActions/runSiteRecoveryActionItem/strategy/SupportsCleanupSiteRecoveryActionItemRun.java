/*
 * Item cleanup returns an item response and carries a weight of its own.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * A main-run item action that also implements this is cleaned up after the main run.
 */
public interface SupportsCleanupSiteRecoveryActionItemRun {

    RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request);

    /**
     * Same default of 1 as getRunWeight and getPostRunWeight of the item interfaces; override it
     * to give the cleanup step a different weight.
     */
    default int getCleanupRunWeight() {
        return 1;
    }
}
