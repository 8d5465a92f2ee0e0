/*
 * Performs the Exchange log truncation during the main run of a job object, but only when
 * PreTruncateExchangeLogs has stored a successful pre-truncation state in the shared run context.
 * Before calling the truncation service it records an empty TruncateExchangeLogsState marker,
 * which the PreTruncateExchangeLogs cleanup checks so that it does not truncate a second time.
 * Errors are reported and returned as failures that cannot be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(TruncateExchangeLogs.BEAN_NAME)
@Scope("prototype")
public class TruncateExchangeLogs extends AbstractJobObjectAction implements SupportsMainJoRun {
    public final static String BEAN_NAME         = "TruncateExchangeLogs";

    @Autowired
    private ExchangeLogTruncationService logTruncation;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    /**
     * Has no fields; only its presence in the run context is checked.
     */
    static class TruncateExchangeLogsState {
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            ProgressListener progressListener = request.getJobObjectRunListener().getProgressListener();

            PreTruncateExchangeLogs.PreTruncateExchangeLogsState preTruncateState = jobObjectRunContext.getActionState(PreTruncateExchangeLogs.PreTruncateExchangeLogsState.class);
            // Null when pre-truncation skipped or never ran, and false when it failed or the VM is
            // Linux; both cases skip.
            if (preTruncateState == null || !preTruncateState.isPreTruncationSuccess()) {
                return RunJobObjectActionResponse.skipped();
            }

            // Added before truncation is attempted, so the cleanup will not truncate again even if
            // truncate throws.
            jobObjectRunContext.addActionState(new TruncateExchangeLogsState());

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            Identifiable sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            Identifiable credential = InventoryUtils.get(gr, sourceObject.getExchangeLogTruncationCredentialVid());

            // The boolean result is ignored; succeeded is returned whenever truncate returns
            // without throwing.
            logTruncation.truncate(sourceVm, credential, progressListener, jobObjectRunContext);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return  RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Weight is 1 for ALWAYS or JOB_SUCCESS mode and 0 otherwise. It uses the same mode rule as
     * PreTruncateExchangeLogs and does not look at the pre-truncation state.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        Job job = gr.reattach(jobObjectRunContext.getJob());

        JobOptions.LOG_TRUNCATION_MODE logTruncationMode = job.getJobOptions().getExchangeLogTruncationMode();

        boolean willRun = JobOptions.LOG_TRUNCATION_MODE.ALWAYS == logTruncationMode ||
                JobOptions.LOG_TRUNCATION_MODE.JOB_SUCCESS == logTruncationMode;

        return willRun ? 1 : 0;
    }
}
