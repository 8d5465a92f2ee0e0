/*
 * postRun declares no checked exception, unlike run of the main-run interface, so post steps
 * report failure through their response.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * Every action placed in a site recovery strategy's post-run list is cast to this type.
 */
public interface SupportsPostSiteRecoveryActionRun {

    RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request);

    /**
     * Defaults to 1, as the main-run weight does.
     */
    default int getPostRunWeight() {
        return 1;
    }
}
