/*
 * Item steps receive a StopListener to consult, while action steps answer isStopped per request
 * through ActionRun.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.core.progress.StopListener;

/**
 * Step of a site recovery action item run. Its stop listener is set before it runs.
 */
public interface ActionItemRun {

    void setStopListener(StopListener stopListener);
}
