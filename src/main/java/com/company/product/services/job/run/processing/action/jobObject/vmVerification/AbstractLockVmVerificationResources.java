/*
 * Caps how many job objects of one job run may hold VM verification resources at once, using a
 * counting state stored in the job run context and sized by the job's VM verification limit.
 * Subclasses call doLocking from their main run. runCleanupAfterMainRun then gives the permit
 * back, but only if this instance recorded a successful acquire.
 */
package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLockVmVerificationResources extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    /**
     * Static, so one monitor shared by all instances guards the lazy creation of the state in
     * every job run context.
     */
    private static final Object LOCK = new Object();
    /**
     * Set only by doLocking after a permit is kept, and read by the cleanup run to decide whether
     * to release.
     */
    private boolean acquired = false;

    protected RunJobObjectActionResponse doLocking (JobObjectRunContext jobObjectRunContext) {
        try {
            JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            LockVmVerificationResourcesState state = jobRunContext.getActionState(LockVmVerificationResourcesState.class);

            // Checked again under the lock so that two objects arriving together do not each add a
            // state and end up counting against different semaphores.
            if (state == null) {
                synchronized (LOCK) {
                    state = jobRunContext.getActionState(LockVmVerificationResourcesState.class);
                    if (state == null) {
                        jobRunContext.addActionState(state = new LockVmVerificationResourcesState(jobRunContext.getJob().getJobOptions().getVmVerificationLimit()));
                    }
                }
            }

            // This local shadows the field; the field is updated only at the end, once a permit is
            // kept.
            boolean acquired = false;
            boolean stopped = false;

            while (!acquired) {
                try {
                    acquired = state.acquire();
                }
                catch (InterruptedException e) {
                    alerter.error(e);
                    return RunJobObjectActionResponse.stopped();
                }

                // When not stopped the loop just repeats: with a permit it exits, without one it
                // retries after the 10-second timeout. For example, with a limit of 2, a third
                // object keeps retrying until one of the first two releases.
                stopped = jobObjectRunContext.isStopped();

                if (!stopped) {
                    continue;
                }

                if (acquired) { // if acquired but stopped then release
                    state.release();
                    acquired = false;
                }

                // A stop leaves no permit held and marks the step's verification state as stopped
                // before leaving the loop.
                jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.STOPPED);

                break;
            }

            if (acquired) {
                this.acquired = true;
            }

            return stopped ? RunJobObjectActionResponse.stopped() : RunJobObjectActionResponse.succeeded();
        }
        catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun (RunJobObjectActionRequest request) {
        if (!acquired) {
            return RunJobObjectActionResponse.succeeded();
        }

        JobRunContext jobRunContext = request.getParentContext();
        LockVmVerificationResourcesState state  = jobRunContext.getActionState(LockVmVerificationResourcesState.class);

        if (state == null) {
            return RunJobObjectActionResponse.succeeded();
        }

        state.release();

        return RunJobObjectActionResponse.succeeded();
    }

}
