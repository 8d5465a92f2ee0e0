/*
 * Main-run action that asks the job service for the execution order of the job's source objects.
 * It stores that order in the run context as a new TapeCartridgeExecutionOrderState, which
 * CheckAllFullBackup and EjectTapeCartridge later read back by class. Only backup copy jobs and
 * recovery of VMs from tape jobs are accepted.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The order needs to be informed for running jobs on right tape cartridge.
 * The order is resolved by the job service.
 */
@Component(CreateTapeCartridgeExecutionOrder.BEAN_NAME)
@Scope("prototype")
public class CreateTapeCartridgeExecutionOrder extends AbstractJobTapeAction implements SupportsMainRun {

    public final static String BEAN_NAME = "CreateTapeCartridgeExecutionOrder";

    /**
     * The two job types this action accepts, checked through assertSupportedJob at the start of
     * run.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
        Job.TYPE.BACKUP_COPY,
        Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    @Override
    public RunJobActionResponse run(RunJobActionRequest request)
    {
        try {
            Job job = gr.reattach(request.getContext().getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobRunContext context = request.getContext();

            // The order is resolved from the job held in the context rather than from the local
            // job variable.
            List<SourceObject> orderedList = jobService.resolveExecutionOrder(context.getJob());
            TapeCartridgeExecutionOrderState tapeCartridgeState = new TapeCartridgeExecutionOrderState(orderedList);
            // Registers the state so that later actions can fetch it by its class through
            // getActionState.
            context.addActionState(tapeCartridgeState);

            // Logs the resolved order, prefixed with the job, using the state's text list of job
            // objects.
            alerter.l7info(Options.prefixedBy(job), "services.tape.job.create.execution.order", tapeCartridgeState.toStringJobObjects());

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable is logged and turned into a failed response with a localized message.
            return RunJobActionResponse.failed(Lang.get("services.tape.job.create.execution.order.failed"));
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext)
    {
        // Weight 1, lower than the other tape actions in this package, which each return 2.
        return 1;
    }

}
