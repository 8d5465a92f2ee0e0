/*
 * Main-run action that, while the shared flash-boot state is RUNNING_VMS, polls every 1.5 seconds
 * until the state turns DISCARDING, the schedule window ends or the run is stopped. In the last
 * two cases it sets DISCARDING itself and reports the action as stopped. Any other state succeeds
 * at once, and an error is logged and reported as failed.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(WaitForFlashBootStop.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class WaitForFlashBootStop extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "WaitForFlashBootStop";
    private static final int SLEEP_DELAY = 1500;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            // A missing holder raises an exception here, which the catch below reports as failed.
            FlashBootJobState state = context.getActionState(FlashBootJobState.class);
            boolean stopped = false;
            if (state.getState() == FlashBootJobState.STATE.RUNNING_VMS) {
                stopped = waitForStop(context);
            }
            // Only a wait ended by the schedule limit or a stop request returns stopped.
            return stopped ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Weighs this action as 2, against 1 for the analyze actions.
        return 2;
    }

    private boolean waitForStop(JobRunContext jobRunContext) {
        boolean stopped = false;
        while (true) {
            try {
                Thread.sleep(SLEEP_DELAY);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on to its exit checks.
                Thread.currentThread().interrupt();
            }
            // The state is read again on every pass, so a change made elsewhere ends the wait.
            FlashBootJobState state = jobRunContext.getActionState(FlashBootJobState.class);
            // DISCARDING set by another action ends the wait with stopped false, so the action
            // succeeds.
            if (state.getState() == FlashBootJobState.STATE.DISCARDING) {
                alerter.l7info("services.jobrunner.job.action." +
                    "flashboot.wait.finish1", state.getState());
                break;
            }

            // Leaving the schedule window is checked before the stop request, and either one
            // forces DISCARDING.
            if (!jobRunContext.isScheduleEndTimeInLimits()) {
                state.setState(FlashBootJobState.STATE.DISCARDING);
                stopped = true;
                alerter.l7info("services.jobrunner.job.action." +
                    "flashboot.wait.finish2");
                break;
            }

            if (jobRunContext.isStopped()) {
                state.setState(FlashBootJobState.STATE.DISCARDING);
                stopped = true;
                alerter.l7info("services.jobrunner.job.action." +
                    "flashboot.wait.finish3");
                break;
            }
        }
        return stopped;
    }

}
