/*
 * Makes one tape job object of a backup-copy or recovery-from-tape job wait for its turn in a
 * cartridge execution order held in the parent job run context, and afterwards records whether it
 * took that turn. The main run polls the order until isMyTurn is true for the object's id.
 * Meanwhile it marks the execution step as waiting and gives up early when the context is stopped.
 * postRun, called after run on the same prototype-scoped instance, reads the flag that run set and
 * tells the order either to finish the object's source vid or to remove it.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RunJobObjectExecutionOrder.BEAN_NAME)
@Scope("prototype")
public class RunJobObjectExecutionOrder extends AbstractJobObjectTapeAction implements SupportsMainJoRun, SupportsPostJoRun {

    /**
     * Set by run only once the wait loop has ended with the turn granted. postRun uses it to
     * choose finish over remove, so it must stay per instance, which the prototype scope gives.
     */
    private boolean run = false;

    // Constants ----------------------------------------------------
    public static final String BEAN_NAME = "RunJobObjectExecutionOrder";

    /**
     * Only these two job types pass assertSupportedJob; any other type throws, and the catch turns
     * that into a failed, non-retryable response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(new Job.TYPE[]{Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE});

    // Public -------------------------------------------------------

    /**
     * Run job object
     *
     * @param request run job object action request
     * @return run job object action response
     */
    @Override
    public RunJobObjectActionResponse run (RunJobObjectActionRequest request) {
        Job job = request.getContext().getJob();
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        TapeCartridgeExecutionOrderState executionOrder = getJobTapeActionState(request.getParentContext());

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{job, sourceObject}) , "services.tape.jo.execution.order.waits.for.start", new Object[]{executionOrder.toStringJobObject(sourceObject)});

            JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());

			// wait till it's our turn
            boolean wait = !executionOrder.isMyTurn(sourceObject.getId());
            // Each pass marks the step waiting again and checks for a stop before re-reading the
            // turn, so a stop request is honoured even if the turn would have come.
            while (wait) {
                jobExecutionStepService.markWaiting(step, null, null, null, null);

                if (request.getContext().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }

                wait = !executionOrder.isMyTurn(sourceObject.getId());
                if (wait) {
                    try {
                        int sleepTime = 1000;
                        // 15 000 / 1000 gives 15 one-second sleeps, so the turn is rechecked about
                        // every 15 seconds while the stop flag is checked every second.
                        int countSleep = 15_000 / sleepTime;
                        for (int count = 1; count <= countSleep; count++) {
                            if (request.getContext().isStopped()) {
                                return RunJobObjectActionResponse.stopped();
                            }
                            Thread.sleep(sleepTime);
                        }
                    }
                    catch (InterruptedException e) {
                        // An interrupt ends the wait as a failure carrying the exception, not as a
                        // stop.
                        return RunJobObjectActionResponse.failed().setReason(e);
                    }
                }
            }

            // Set before the last stop check, so a stop seen below still makes postRun call finish
            // rather than remove.
            run = true;

            if (request.getContext().isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            jobExecutionStepService.markNotWaiting(step);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{job, sourceObject}) , "services.tape.jo.execution.order.starts", new Object[]{executionOrder.toStringJobObject(sourceObject)});

            return RunJobObjectActionResponse.succeeded();
        }
        catch (Throwable t) {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{job, sourceObject}) , "services.tape.jo.execution.order.failed", new Object[]{executionOrder.toStringJobObject(sourceObject)});
            alerter.error(t);
            // Any throwable, including an unsupported job type, is logged and reported as failed
            // without retry.
            return RunJobObjectActionResponse.failed().setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun (RunJobObjectActionRequest request) {
        Job job = request.getContext().getJob();
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

        // If run never set the flag, as on a stop, interrupt or failure during the wait, the
        // source vid is removed from the order; otherwise it is finished.
        if (run) {
            getJobTapeActionState(request.getParentContext()).finish(sourceObject.getSourceVid());
        }
        else {
            getJobTapeActionState(request.getParentContext()).remove(sourceObject.getSourceVid());
        }

        alerter.l7info(Options.prefixedBy(new Identifiable[]{job, sourceObject}) , "services.tape.jo.execution.order.finished", new Object[]{InventoryTypeService.toVid(sourceObject), sourceObject.getSourceVid(), sourceObject.getTargetVid()});

        return RunJobObjectActionResponse.succeeded();
    }
}
