/*
 * Truncates SQL Server transaction logs on a job object's source VM in two phases. The main run
 * truncates only when every one of these holds: the job is a supported type, the job's mode is
 * ALWAYS or JOB_SUCCESS, the license permits it, the object's truncation flag is on, the VM is not
 * skipped for direct connect, and its OS is not Linux. It then leaves a marker state in the run
 * context. The cleanup phase truncates again only in ALWAYS mode, when that marker is absent, the
 * run was not stopped and the flag is on. Both phases turn any Throwable into a failed response
 * that cannot be retried.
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

/**
 * Truncate SQL Server's transaction logs for a given {@link JobObject}.
 */
@Component(TruncateSqlLogs.BEAN_NAME)
@Scope("prototype")
public class TruncateSqlLogs extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "TruncateSqlLogs";

    /**
     * Resolved once when the class loads and used as the action name in the error-105 event raised
     * for Linux sources.
     */
    private static final String ACTION_NAME = Lang.get("services.job.scripting.sql.title");

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private SqlLogTruncationService logTruncation;

    /**
     * Job types accepted by run; runCleanupAfterMainRun does not check the job type.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION
    );

    /**
     * Empty marker class. Only its presence in the run context matters: it tells
     * runCleanupAfterMainRun that run reached the end of its main path.
     */
    static class TruncateSqlLogsState {
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // The job type is checked before any option or inventory lookup.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            ProgressListener progressListener = request.getJobObjectRunListener().getProgressListener();

            JobOptions.LOG_TRUNCATION_MODE logTruncationMode = job.getJobOptions().getSqlLogTruncationMode();
            // Any other mode, including null, skips the action without a warning.
            if (JobOptions.LOG_TRUNCATION_MODE.ALWAYS != logTruncationMode && JobOptions.LOG_TRUNCATION_MODE.JOB_SUCCESS != logTruncationMode) {
                return RunJobObjectActionResponse.skipped();
            }

            // A missing log-truncation license produces a warning and a skip, not a failure.
            if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_LOG_TRUNCATION, false)) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.no.license");
                return RunJobObjectActionResponse.skipped();
            }

            //check if the object has transaction log truncation enabled
            if (!sourceObject.getSqlLogTruncationEnabled()) {
                // A source object with its per-object flag off is skipped silently.
                return RunJobObjectActionResponse.skipped();
            }

            //get vm entity instance
            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            //skip direct connect VM sources
            if (isSkipForDirectConnect(sourceVm)) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.skip.direct.connect");
                return RunJobObjectActionResponse.skipped();
            }

            //check if os is windows
            VirtualMachine.OS_TYPE osType = sourceVm.getOsType();
            // Only LINUX is rejected. Any other OS type, including null, goes on to truncation.
            boolean isValidOsType = !VirtualMachine.OS_TYPE.LINUX.equals(osType);

            if (isValidOsType) {
                // The credential is looked up with get rather than getExisting and passed to the
                // truncation service as is.
                Identifiable credential = InventoryUtils.get(gr, sourceObject.getSqlLogTruncationCredentialVid());
                logTruncation.truncate(sourceVm, credential, progressListener, jobObjectRunContext);
            } else {
                // A Linux source raises an error-105 alarm, but execution still falls through to
                // record the marker and return succeeded.
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(ACTION_NAME, sourceVm.getName(), Lang.get("notification.error105.reason.os"))
                );
            }
            // The marker is added on both the truncate and the Linux-alarm paths, so cleanup
            // truncates in neither case.
            jobObjectRunContext.addActionState(new TruncateSqlLogsState());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Errors as well as exceptions end up here. The failure is reported as a response with
            // retry disabled instead of being rethrown.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        // Runs after the main run and relies on the marker state that run may have left in the
        // shared context.
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            ProgressListener progressListener = request.getJobObjectRunListener().getProgressListener();

            // A stopped run suppresses the fallback truncation below.
            boolean isStopped = jobObjectRunContext.isStopped();

            // Only ALWAYS mode truncates in cleanup. With JOB_SUCCESS, truncation happens only in
            // the main run.
            boolean isAlwaysMode = JobOptions.LOG_TRUNCATION_MODE.ALWAYS == job.getJobOptions().getSqlLogTruncationMode();
            boolean isTruncateCalled = jobObjectRunContext.hasActionState(TruncateSqlLogsState.class);

            // The source and the credential are both resolved before the direct-connect check, so
            // these lookups happen even when the action then skips.
            Identifiable sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            Identifiable credential = InventoryUtils.get(gr, sourceObject.getSqlLogTruncationCredentialVid());

            // The source is cast to VirtualMachine. A ClassCastException from a source of another
            // kind would land in the catch below.
            boolean isSkipForDirectConnect = isSkipForDirectConnect((VirtualMachine) sourceVm);

            // In ALWAYS mode a direct-connect source logs this warning in both phases.
            if (isSkipForDirectConnect) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.skip.direct.connect");
                return RunJobObjectActionResponse.skipped();
            }

            // Example: in ALWAYS mode, if the main run skipped for lack of a license, no marker
            // exists, so this branch truncates. This phase checks neither license nor OS type.
            if (isAlwaysMode && !isTruncateCalled && !isStopped && sourceObject.getSqlLogTruncationEnabled()) {
                logTruncation.truncate(sourceVm, credential, progressListener, jobObjectRunContext);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }
}
