/*
 * For a failback run, finds the AMI named by the source object's source vid and puts its recorded
 * failover target vid on the job object's run context. That vid is the value
 * ApplyFailoverTargetInstanceToAmi stores during a replica failover. Without the AMI, or without a
 * recorded target, the object fails with a localized replica-not-found message.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackGetReplicaVm.BEAN_NAME)
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class FailbackGetReplicaVm extends AbstractJobObjectAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "AwsFailbackGetReplicaVm";

    /**
     * Resolver injected into this class, used to reattach the source object and load the AMI.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Alerter chosen by the AlerterJobs qualifier; it logs any error caught in run.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            Ami ami = InventoryUtils.get(gr, sourceObject.getSourceVid());
            // A missing AMI and an AMI that was never given a failover target both fail here; this
            // failure does not call setCanRetry, unlike the one built in the catch block.
            if (ami == null || ami.getFailoverTargetVid() == null) {
                return RunJobObjectActionResponse.failed(Lang.get("aws.services.job.execution.replica.not.exist"));
            } else {
                // Puts the replica's vid on the object's run context, so it can be read from there
                // after this action.
                request.getContext().setFailoverTargetVid(ami.getFailoverTargetVid());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }
}
