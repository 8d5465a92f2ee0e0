/*
 * Job action that carries a progress value and otherwise does nothing. Its main-run and post-run
 * phases both report success at once and carry zero weight, while configure, stop and post are
 * empty. The value is fixed by the factory method and read back through getNewProgress. The
 * activity type is only stored and returned.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;

public class SetJobProgress implements JobAction, SupportsMainRun, SupportsPostRun {

    /**
     * Set only in the constructor and never changed afterwards, since the class has no setter for
     * it.
     */
    private int newProgress;
    private EventConstants.ACTIVITY activity;

    /**
     * Only way to build an instance, because the constructor is private. No range check is made,
     * so any int, including a negative one, is kept as given.
     */
    public static SetJobProgress set(int newProgress) {
        return new SetJobProgress(newProgress);
    }

    private SetJobProgress(int newProgress) {
        this.newProgress = newProgress;
    }

    public int getNewProgress() {
        return newProgress;
    }

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return RunJobActionResponse.succeeded();
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return RunJobActionResponse.succeeded();
    }

    /**
     * Both phases report zero weight, matching the fact that neither phase does any work.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 0;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 0;
    }

    @Override
    public void configure(Object configuration) {
    }

    @Override
    public void setActivityType(EventConstants.ACTIVITY type) {
        this.activity = type;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return this.activity;
    }

    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, @N Collection<String> sourceVids) {
    }

    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {

    }
}
