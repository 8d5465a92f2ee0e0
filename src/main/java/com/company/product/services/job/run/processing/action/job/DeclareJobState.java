/*
 * Moves the job and its execution record through their states around a run. The main run sets the
 * job status to RUNNING and reports the planned object count and step states from the run
 * statistics as execution progress. The post run resolves the final execution state from the run
 * context, logs it, finishes the execution record with it and maps it to the matching job status.
 * Each step logs any throwable and returns a failed result carrying it.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Declares the state of the job. The main run marks the job running and reports how many objects
 * the run has planned. The post run declares how the run ended, from what the actions and the
 * objects reported, so that the job report and the actions after it see the final state.
 */
@Component(DeclareJobState.BEAN_NAME)
@Scope("prototype")
public class DeclareJobState extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "DeclareJobState";

    @Autowired
    private JobExecutionService jobExecutionService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            final JobRunContext context = request.getContext();
            // Status goes to RUNNING before progress is reported, so if the progress report
            // throws, the job stays marked as running and the action returns failed.
            jobService.updateStatus(context.getJob(), Job.STATUS.RUNNING);
            // The execution record is fetched by the id held in the context on each call rather
            // than kept in a field.
            jobExecutionService.reportExecutionProgress(new ReportExecutionProgressRequest()
                    .setJobExecution(gr.get(JobExecution.class, context.getJobExecutionId()))
                    .setPlannedJobObjects(context.getJobRunStatistics().getPlannedJobObjectCount())
                    .setStates(context.getJobRunStatistics().getStepStates()));
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            final JobRunContext context = request.getContext();
            // The final state is derived by the runner service from the whole run context, not
            // from this action's own results.
            final JobExecution.STATE state = JobRunnerService.resolveFinalState(context);
            alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.action.declare.state", state);
            // The execution is finished before the job status changes. If finishing throws, the
            // job status is not updated here and the step returns failed.
            jobExecutionService.finishExecution(new FinishJobExecutionRequest()
                    .setJobExecution(gr.get(JobExecution.class, context.getJobExecutionId()))
                    .setState(state));
            jobService.updateStatus(context.getJob(), JobRunnerService.toJobStatus(state));
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Fixed weight of one for the main run, whatever the context.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
