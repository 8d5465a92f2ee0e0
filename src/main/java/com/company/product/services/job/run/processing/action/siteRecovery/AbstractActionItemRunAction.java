/*
 * Base for site recovery action item runs. It gives subclasses the injected resolver and job
 * alerter, a stop listener slot, and helpers that read test mode, prior failure and test cleanup
 * info from the request.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractActionItemRunAction implements ActionItemRun {

    //region Fields

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Supplied through setStopListener and exposed by the public getter; null until set.
     */
    private StopListener stopListener;

    //endregion

    //region Public API

    @Override
    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    //endregion

    //region Protected

    protected boolean isTestModeOrRunActionFailed(RunSiteRecoveryActionItemRequest request) {
        // True when the run is in test mode or the action item context reports no success, so
        // either condition alone is enough.
        return isTestMode(request) || isRunActionFailed(request);
    }

    protected boolean isTestMode(RunSiteRecoveryActionItemRequest request) {
        return request.isTestMode();
    }

    protected boolean isRunActionFailed(RunSiteRecoveryActionItemRequest request) {
        // Negates the context's success flag, so an unsuccessful action item counts as failed.
        return !request.getActionItemContext().isSuccess();
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    protected SiteRecoveryTestCleanupInfo getTestCleanupInfo(RunSiteRecoveryActionItemRequest request) {
        return request.getJobRunContext().getSiteRecoveryTestCleanupInfo();
    }

    //endregion
}
