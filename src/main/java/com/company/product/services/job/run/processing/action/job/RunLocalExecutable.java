/*
 * Runs a command line configured in the job's options before the job (main run) and after it (post
 * run). Each phase reattaches the job and reads its options. It skips unless that phase's
 * execution mode is ALWAYS, then skips with a warning if the license does not allow pre/post
 * actions. Otherwise it hands the phase's behavior, error mode and path to runExecutable, which
 * builds a RunLocalProcessRequest and turns any failure into a critical failure. The weight
 * methods return 2 when the same mode check passes and 0 otherwise.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.script.LocalExecutableRunService;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessRequest;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("RunLocalExecutable")
@Scope("prototype")
public class RunLocalExecutable extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {
    public static final String BEAN_NAME = "RunLocalExecutable";

    @Autowired
    private LicensingService licensingService;
    @Autowired
    private LocalExecutableRunService localExecutableRunService;

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public RunJobActionResponse run(RunJobActionRequest request) {
        var jobRunContext = request.getContext();
        var job = gr.reattach(jobRunContext.getJob());

        var options = job.getJobOptions();

        // Any mode other than ALWAYS skips at once, so licensing is consulted only when the script
        // would actually run.
        if (options.getPreScriptExecutionMode() != JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS) {
            return RunJobActionResponse.skipped();
        }

        if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRE_POST_ACTIONS, false)) {
            alerter.l7warn("services.jobrunner.job.action.executable.pre.no.license");
            return RunJobActionResponse.skipped();
        }

        // isPre is true here; postRun calls the same helper with the post-script options and
        // false.
        return runExecutable(job, jobRunContext.getAccountInfo(), options.getPreScriptBehavior(),
                             options.getPreScriptErrorMode(),
                             options.getPreScriptExecutionPath(), true);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        var jobRunContext = request.getContext();
        var job = gr.reattach(jobRunContext.getJob());
        var options = job.getJobOptions();

        if (options.getPostScriptExecutionMode() != JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS) {
            return RunJobActionResponse.skipped();
        }

        if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRE_POST_ACTIONS, false)) {
            alerter.l7warn("services.jobrunner.job.action.executable.post.no.license");
            return RunJobActionResponse.skipped();
        }

        return runExecutable(job, jobRunContext.getAccountInfo(), options.getPostScriptBehavior(),
                             options.getPostScriptErrorMode(),
                             options.getPostScriptExecutionPath(), false);
    }

    /**
     * Maps the job option enums onto the request. Error mode FAIL sets failOnError, and behavior
     * PROCEED sets async. For example, PROCEED with FAIL gives an async request that fails on
     * error, while any other behavior with any other error mode gives a synchronous request with
     * failOnError false.
     */
    private RunJobActionResponse runExecutable(Job job, BasicAccountInfo accountInfo, JobOptions.SCRIPT_BEHAVIOR scriptBehavior,
                                               JobOptions.SCRIPT_ERROR_MODE scriptErrorMode, String commandLine, boolean isPre) {
        try {

            var runRequest = new RunLocalProcessRequest()
                    .setCommandLine(commandLine)
                    .setJob(job)
                    .setAccountInfo(accountInfo)
                    .setFailOnError(scriptErrorMode == JobOptions.SCRIPT_ERROR_MODE.FAIL)
                    .setIsPreJob(isPre)
                    .setAsync(scriptBehavior == JobOptions.SCRIPT_BEHAVIOR.PROCEED);


            var runResponse = localExecutableRunService.run(runRequest);
            // A failed response from the run service becomes a critical failure carrying the
            // service's reason; only a non-failed response counts as success.
            if (runResponse.isFailed()) {
                return RunJobActionResponse.failedCritically(runResponse.getReason());
            }
            return RunJobActionResponse.succeeded();

        } catch (Throwable t) {
            // Any throwable is logged and returned as a critical failure, so an exception here
            // fails the step rather than being absorbed.
            alerter.error(t);
            return RunJobActionResponse.failedCritically(t);
        }

    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        var job = gr.reattach(jobRunContext.getJob());
        // Licensing is not checked here, so a job can get weight 2 and still be skipped in run
        // when the license check fails.
        var willRun = job.getJobOptions().getPreScriptExecutionMode() == JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS;
        return willRun ? 2 : 0;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public int getPostRunWeight(JobRunContext jobRunContext) {
        var job = gr.reattach(jobRunContext.getJob());
        // Mirrors getRunWeight using the post-script mode: ALWAYS gives 2, any other mode gives 0,
        // and licensing is again not considered.
        var willRun = job.getJobOptions().getPostScriptExecutionMode() == JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS;
        return willRun ? 2 : 0;
    }


}
