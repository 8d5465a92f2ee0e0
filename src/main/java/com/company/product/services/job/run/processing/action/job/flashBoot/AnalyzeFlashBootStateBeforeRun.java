/*
 * Job action that classifies every job object's runtime status before the main run and sets the
 * shared flash-boot state on the run context. It creates the FlashBootJobState if none exists and
 * otherwise updates it in place.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(AnalyzeFlashBootStateBeforeRun.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class AnalyzeFlashBootStateBeforeRun extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "AnalyzeFlashBootStateBeforeRun";

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        Job job = gr.reattach(jobRunContext.getJob());

        int starting = 0, finalState = 0, runningVms = 0, discarding = 0;
        // This count comes from a separate query on the job and is compared with the number of
        // objects in a final state.
        int jobObjectsCount = gr.getInstanceCount(JobObject.class, null, "job", job);

        // The state stays null only when none of the branches below match. That happens when
        // nothing is starting, discarding or running and the queried count differs from the
        // objects iterated.
        FlashBootJobState.STATE state = null;
        for (JobObject jobObject : job.getObjects()) {
            JobObjectRuntimeInfo.STATUS status = jobObject.getJobObjectRuntimeInfo().getStatus();
            // Each object falls into exactly one bucket. WAITING, FAILED and DISCARDED all count
            // as final.
            switch (status) {
                case STARTING:
                    starting++;
                    break;
                case WAITING:
                case FAILED:
                case DISCARDED:
                    finalState++;
                    break;
                case RUNNING_VM:
                    runningVms++;
                    break;
                case DISCARDING:
                    discarding++;
                    break;
                default:
                    // Any other status aborts the action with an exception.
                    throw new FeatureNotSupportedException("unknown job object status: " + status);
            }
        }

        // Discarding takes precedence. After that, any starting object or all objects final gives
        // STARTING. For example, 3 objects all WAITING give finalState 3 equal to the count 3, so
        // the state is STARTING.
        if (discarding > 0) {
            state = FlashBootJobState.STATE.DISCARDING;
        } else if (starting > 0 || finalState == jobObjectsCount) {
            state = FlashBootJobState.STATE.STARTING;
        } else if (runningVms > 0) {
            state = FlashBootJobState.STATE.DISCARDING;
        }

        FlashBootJobState flashBootJobState = jobRunContext.getActionState(FlashBootJobState.class);
        if (flashBootJobState == null) {
            jobRunContext.addActionState(new FlashBootJobState(state));
        } else {
            // Reusing the existing holder keeps its lock map and lets every action that reads it
            // from the context see the new state.
            flashBootJobState.setState(state);
        }

        alerter.l7info("services.jobrunner.job.action." +
            "flashboot.before.run.state", state);
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
