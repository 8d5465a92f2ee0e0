/*
 * Unlike the action-level main run, run here declares no checked exception, so an implementation
 * must turn its own failures into the returned item response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * Main-run step of one site recovery action item.
 */
public interface SupportsMainSiteRecoveryActionItemRun {

    RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request);

    /**
     * Each action weighs 1 unless it overrides this.
     */
    default int getRunWeight() {
        return 1;
    }
}
