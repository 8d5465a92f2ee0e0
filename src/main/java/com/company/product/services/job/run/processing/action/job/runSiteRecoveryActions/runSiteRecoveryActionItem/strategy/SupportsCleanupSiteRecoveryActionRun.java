/*
 * Unlike the item cleanup interface, this one declares no weight method and returns the
 * action-level response, so action cleanup steps carry no weight of their own here.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * A main action that also implements this is cleaned up after the main run, but only when its own
 * main run succeeded.
 */
public interface SupportsCleanupSiteRecoveryActionRun {

    RunSiteRecoveryActionResponse runCleanupAfterMainRun(RunSiteRecoveryActionRequest request);
}
