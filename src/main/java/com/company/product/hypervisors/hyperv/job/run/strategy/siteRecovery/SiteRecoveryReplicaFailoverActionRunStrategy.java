/*
 * Registers this Hyper-V failover strategy once the bean is built. For each job execution, it then
 * picks which site-recovery action runs make up the main phase and which make up the post phase.
 * It builds four action runs by name and chooses among them by the execution's mode: test site
 * recovery, planned failover, or any other failover. Test and planned runs add transporter
 * handling around the item run. Other failovers run only the items.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HyperVSiteRecoveryReplicaFailoverActionRunStrategy")
public class SiteRecoveryReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
        // Runs after injection, so the inherited jobRunnerService, beanFactory and beanName are
        // set by now. The bean named beanName is cast to the strategy interface and registered
        // under HYPERV_FAILOVER.
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.HYPERV_FAILOVER, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        // The execution's mode flags, not the job itself, decide which of the three action lists
        // is returned below.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        // All four runs are created up front even though each branch uses only a subset. The casts
        // in the branches require each created run to implement the main or post interface it is
        // listed under, or a ClassCastException is thrown.
        ActionRun runSiteRecoveryActionItems = create("RunSiteRecoveryActionItems");
        ActionRun failoverManageTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
        ActionRun createIsolatedNetwork = create("SiteRecoveryHypervCreateIsolatedNetwork");
        ActionRun refreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");

        // Test mode lists all four runs for the main phase, with the item run last. The post phase
        // lists transporter load and isolated network.
        if(jobExecution.isTestSiteRecovery()) {
            return new GetSiteRecoveryActionActionsResponse(
                    CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{(SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad,
                        (SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter,
                        (SupportsMainSiteRecoveryActionRun) createIsolatedNetwork,
                        (SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[]{(SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad,
                            (SupportsPostSiteRecoveryActionRun) createIsolatedNetwork})
            );
        } else if(jobExecution.isPlannedFailover()){
            // Planned failover is the test list without the isolated network, in both phases.
            return new GetSiteRecoveryActionActionsResponse(
                    CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{(SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad,
                            (SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter,
                            (SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[]{(SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad})
            );
        } else {
            // Any other failover runs only the items and passes an empty post list rather than
            // null.
            return new GetSiteRecoveryActionActionsResponse(
                    CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{(SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0])
            );
        }
    }

}
