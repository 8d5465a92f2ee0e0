/*
 * Prepares Exchange log truncation on a job's source VM during the main run and finishes it during
 * cleanup. run checks the job type, truncation mode, license, per-source flag and direct-connect
 * setting, then on a non-Linux VM calls the truncation service's preTruncation and stores the
 * outcome as a PreTruncateExchangeLogsState in the job-object run context. TruncateExchangeLogs
 * reads that state to decide whether to truncate and leaves its own marker state.
 * runCleanupAfterMainRun reads both states to decide whether to truncate in ALWAYS mode before
 * calling the service's cleanup, so run must come before the other two for the shared states to be
 * there.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(PreTruncateExchangeLogs.BEAN_NAME)
@Scope("prototype")
public class PreTruncateExchangeLogs extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {
    public final static String BEAN_NAME         = "PreTruncateExchangeLogs";
    /**
     * Resolved once when the class loads and used as the action label in the EventError105 alarm
     * for Linux VMs.
     */
    private final static String ACTION_NAME = Lang.get("services.job.scripting.exchange.title");

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private ExchangeLogTruncationService logTruncation;

    /**
     * Job types passed to assertSupportedJob at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    /**
     * Holds the outcome of preTruncation for this job object; it is false both when preTruncation
     * failed and when the VM is Linux, and consumers treat false the same as a missing state.
     */
    static class PreTruncateExchangeLogsState {
        private boolean preTruncationSuccess;

        PreTruncateExchangeLogsState(boolean preTruncationSuccess) {
            this.preTruncationSuccess = preTruncationSuccess;
        }

        boolean isPreTruncationSuccess() {
            return preTruncationSuccess;
        }
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            ProgressListener progressListener = request.getJobObjectRunListener().getProgressListener();

            // Clears state from an earlier run first, so an early skip below leaves no success
            // flag behind; both TruncateExchangeLogs and the cleanup then see no state and do not
            // truncate.
            jobObjectRunContext.removeActionState(PreTruncateExchangeLogsState.class);

            JobOptions.LOG_TRUNCATION_MODE logTruncationMode = job.getJobOptions().getExchangeLogTruncationMode();

            // Only ALWAYS and JOB_SUCCESS proceed; any other mode, including null, gives a skipped
            // response with no state stored.
            if (!(JobOptions.LOG_TRUNCATION_MODE.ALWAYS == logTruncationMode ||
                  JobOptions.LOG_TRUNCATION_MODE.JOB_SUCCESS == logTruncationMode)) {
                return RunJobObjectActionResponse.skipped();
            }

            // A missing log-truncation license produces a warning and a skip rather than a
            // failure.
            if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_LOG_TRUNCATION, false)) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.no.license");
                return RunJobObjectActionResponse.skipped();
            }

            if (!sourceObject.getExchangeLogTruncationEnabled()) {
                return RunJobObjectActionResponse.skipped();
            }

            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // Same check as in the cleanup, so a VM skipped here is also skipped there.
            if (isSkipForDirectConnect(sourceVm)) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.skip.direct.connect");
                return RunJobObjectActionResponse.skipped();
            }

            VirtualMachine.OS_TYPE osType = sourceVm.getOsType();

            // Only LINUX is rejected; any other OS type, including null, counts as valid.
            boolean isValidOsType = !VirtualMachine.OS_TYPE.LINUX.equals(osType);

            boolean preTruncationSuccess = false;
            if (isValidOsType) {
                Identifiable credential = InventoryUtils.get(gr, sourceObject.getExchangeLogTruncationCredentialVid());
                preTruncationSuccess = logTruncation.preTruncation(sourceVm, credential, progressListener, jobObjectRunContext);
            } else {
                // The Linux case raises an alarm but still falls through to store a false state
                // and return succeeded.
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(
                                ACTION_NAME,
                                sourceVm.getName(),
                                Lang.get("notification.error105.reason.os")
                        )
                );
            }

            // Stored on both branches; a false value makes TruncateExchangeLogs skip and stops the
            // cleanup from truncating.
            jobObjectRunContext.addActionState(new PreTruncateExchangeLogsState(preTruncationSuccess));

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return  RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobObjectRunContext.getJob();
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            ProgressListener progressListener = request.getJobObjectRunListener().getProgressListener();
            // Null when run skipped early or never ran; isPretruncationSuccess guards against
            // that.
            PreTruncateExchangeLogsState preTruncateState = jobObjectRunContext.getActionState(PreTruncateExchangeLogsState.class);

            boolean isStopped = jobObjectRunContext.isStopped();
            boolean isAlwaysMode = JobOptions.LOG_TRUNCATION_MODE.ALWAYS == job.getJobOptions().getExchangeLogTruncationMode();
            // The marker is present once TruncateExchangeLogs got past its pre-truncation check,
            // which prevents a second truncation here.
            boolean isTruncateCalled = jobObjectRunContext.hasActionState(TruncateExchangeLogs.TruncateExchangeLogsState.class);
            boolean isPretruncationSuccess = preTruncateState != null && preTruncateState.isPreTruncationSuccess();

            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            VirtualMachine.OS_TYPE osType = sourceVm.getOsType();
            boolean isValidOsType = !VirtualMachine.OS_TYPE.LINUX.equals(osType);

            boolean isSkipForDirectConnect = isSkipForDirectConnect(sourceVm);

            // The direct-connect check skips the whole cleanup, including the service cleanup call
            // below.
            if (isSkipForDirectConnect) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.skip.direct.connect");
                return RunJobObjectActionResponse.skipped();
            }

            if (isValidOsType) {
                Identifiable credential = InventoryUtils.get(gr, sourceObject.getExchangeLogTruncationCredentialVid());

                // Example: ALWAYS mode, preTruncation succeeded, TruncateExchangeLogs did not run
                // or skipped, job not stopped, so truncation happens here. In JOB_SUCCESS mode
                // this branch never truncates. The truncate result is not checked.
                if ((isAlwaysMode && isPretruncationSuccess && !isTruncateCalled) && !isStopped) {
                    logTruncation.truncate(sourceVm, credential, progressListener, jobObjectRunContext);
                }

                // Runs on every non-Linux VM that reaches this point, whatever the mode, license
                // or preTruncation outcome, and passes the stop flag on.
                logTruncation.cleanup(sourceVm, credential, progressListener, isStopped);
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return  RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Both weights come from willRun, which looks only at the mode, so the weight can be 1 even
     * when run later skips for license, flag or direct connect.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    /**
     * Applies the same mode rule as run, on a job passed through gr.reattach first.
     */
    private boolean willRun(JobObjectRunContext jobObjectRunContext) {
        Job job = gr.reattach(jobObjectRunContext.getJob());

        JobOptions.LOG_TRUNCATION_MODE logTruncationMode = job.getJobOptions().getExchangeLogTruncationMode();

        return JobOptions.LOG_TRUNCATION_MODE.ALWAYS == logTruncationMode ||
                JobOptions.LOG_TRUNCATION_MODE.JOB_SUCCESS == logTruncationMode;
    }
}
