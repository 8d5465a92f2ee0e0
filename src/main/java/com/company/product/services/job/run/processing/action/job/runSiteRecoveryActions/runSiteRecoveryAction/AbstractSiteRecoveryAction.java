/*
 * Base for site recovery action runs. It holds the injected resolver and the job alerter, and it
 * defines a run as stopped when the job run context reports a stop or a schedule end time outside
 * its limits. createStopListener wraps the same check in a StopListener, so code that polls the
 * listener sees the request's current state on every call.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSiteRecoveryAction implements ActionRun {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public boolean isStopped(RunSiteRecoveryActionRequest request) {
        return request.getJobRunContext().isStoppedOrScheduleEndTimeNotInLimits();
    }

    protected StopListener createStopListener(RunSiteRecoveryActionRequest request) {
        AbstractSiteRecoveryAction outer = this;
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                // Calls through outer, so the check is re-evaluated on each poll and any subclass
                // override of isStopped is used.
                return outer.isStopped(request);
            }
        };
    }
}
