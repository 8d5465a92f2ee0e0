/*
 * Runs two steps of recovering a tape backup to a VM: choosing the savepoints to restore, then
 * selecting and locking transporters for the job object. calcRecoverySavepoints takes the explicit
 * savepoint or the source's last one, expands an incremental savepoint into its full/incremental
 * chain, and stores the list as a RecoveryBackupFromTapeJobObjectState in the job object context.
 * selectAndLockTransporters reads that state back for the current cartridge and its transporter,
 * so it depends on the first step having run. It registers the job run with transporterService and
 * asks the hypervisor-specific TransporterSelectionService to select and lock transporters. It
 * then stores the selection result and an AssignTransporterLoadResponse in the context and reports
 * the used transporters.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Recovery job service for VM mode.
 */
@Service
public class RecoveryTapeBackupToVmJobService extends AbstractRecoveryTapeBackupJobService {

    /**
     * Calculate savepoints for backup.
     *
     * @param request parameters with source object, job, parent context
     * @return succeeded response; the savepoints for tape recovery are stored in the context state
     */
    @Override
    public RunJobObjectActionResponse calcRecoverySavepoints(RunJobObjectActionRequest request) {
        // Any Throwable, including a missing savepoint or chain lookup error, becomes a failed
        // response with a generic message; nothing is logged in this catch.
        try {
            Job job = request.getContext().getJob();
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            Savepoint selectedSp = null;
            if (sourceObject.getSavepointVid() != null) {
                selectedSp = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            } else {
                // The last savepoint is read through gr.readAndReturn; sourceObject can be
                // captured because it is never reassigned.
                selectedSp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = InventoryUtils.get(gr, sourceObject.getSourceVid());
                        return (T) bo.getLastSavepoint();
                    }
                });
            }
            // Unlike a repository target, no filtering against existing savepoints happens here,
            // so the whole list is recovered.
            List<Savepoint> spForRecovery = new ArrayList<>();
            // FULL is used alone and INCREMENTAL is expanded to its chain; any other type logs an
            // error and fails without storing state.
            if (selectedSp.getType() == Savepoint.TYPE.FULL) {
                spForRecovery.add(selectedSp);
            } else if (selectedSp.getType() == Savepoint.TYPE.INCREMENTAL) {
                spForRecovery = tapeBackupService.getChainFullIncSavepoints(selectedSp);
            } else {
                alerter.l7error(Options.prefixedBy(job, sourceObject, selectedSp), "services.tape.job.last.sp.not.found",
                        selectedSp.toShortString());
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
            }
            if (!spForRecovery.isEmpty()) {
                Savepoint rootParentSp = spForRecovery.isEmpty() ? selectedSp : spForRecovery.get(0);
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.tape.job.savepoints.recovery.calc",
                        spForRecovery.size(), selectedSp.toShortString(),
                        rootParentSp.toShortString(),
                        spForRecovery.stream().map(Savepoint::toShortString).collect(Collectors.joining(",")));
            } else {
                alerter.l7info("services.tape.job.no.recovery.points");
            }
            // The state is added even when the list is empty, so the transporter step can always
            // look it up.
            RecoveryBackupFromTapeJobObjectState runJobObjectState =
                    new RecoveryBackupFromTapeJobObjectState(spForRecovery);
            request.getContext().addActionState(runJobObjectState);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.savepoints.recovery.calc.failed"));
        }
    }

    @Override
    protected RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request) {
        // The state comes from calcRecoverySavepoints; its current cartridge and cartridge
        // transporter are read further down inside the try, so any exception there ends in the
        // catch below as a retryable failure.
        RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            // The load result from registration is recorded on this tape cartridge execution order
            // state.
            TapeCartridgeExecutionOrderState tapeJobState = getTapeState(request);
            alerter.l7info(Options.prefixedBy(sourceObject), "services.tape.job.select.transporters.start");

            // Exactly one request description, for this source object, is registered, which is why
            // the first entry of the response list is taken as its load result.
            List<RequestDescription> requestDescriptions = new ArrayList<>();
            requestDescriptions.add(new RequestDescription(sourceObject.getName(), sourceObject.getId())
                    .setVid(InventoryTypeService.toVid(sourceObject)));

            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);
            LoadResult loadResult = response.getList().get(0);
            tapeJobState.setLoadResult(loadResult);
            // The transporter detection result is read from the job-level context, not from the
            // job object context.
            TransporterDetectionResponse tdResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);
            // WAITING is reported while selection may block; the finally block reports RUNNING
            // again on every exit, including stopped, failed and thrown cases.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            // Neither source nor target transporter is locked, a disk count of 1 is requested, and
            // the cartridge and its transporter are taken from the recovery state. The progress
            // listener is passed as the stop listener so selection can end as stopped.
            SelectAndLockTransportersResponse tlResult = getService(job.getHvType())
                    .selectAndLockTransporters((SelectAndLockTransportersRequest) new SelectAndLockTransportersRequest()
                            .setSrcInfo(jobObjectRunContext.getSrcInfo())
                            .setSourceObject(sourceObject)
                            .setSourceObjects(CollectionUtils.arl(sourceObject))
                            .setHvType(job.getHvType())
                            .setLockSourceTransporter(false)
                            .setLockTargetTransporter(false)
                            .setDiskCount(1)
                            .setTransporterDetectionResponse(tdResponse)
                            .setTransporterLoadResult(loadResult)
                            .setJob(job)
                            .setJobType(job.getType())
                            .setActivity(EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM)
                            .setSourceCartridge(recoveryState.getCurrentCartridge())
                            .setSourceCartridgeTransporter(recoveryState.getCurrentCartridgeTransporter())
                            .setStopListener(request.getJobObjectRunListener().getProgressListener()));
            // A warning is logged for both outcomes; stopped is checked first, so a result that is
            // both stopped and failed returns stopped. A failed result carries its canRetry flag
            // into the response.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }
            // The selection result is kept in the context, and its allocated load is wrapped as a
            // SATISFIED assignment under the request id obtained from registration.
            jobObjectRunContext.addActionState(tlResult);
            AssignTransporterLoadResponse loadResponse = new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.SATISFIED,
                    tlResult.getAllocatedLoad(), loadResult.getRequestId());
            request.getContext().addActionState(loadResponse);
            request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            alerter.l7info(Options.prefixedBy(sourceObject), "services.tape.job.select.transporters.finished");
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Unexpected errors are logged and always reported as a retryable failure.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    /**
     * Picks the selection service registered for the job's hypervisor type and casts it to the
     * abstract base type so its selectAndLockTransporters can be called.
     */
    private AbstractTransporterSelectionService getService(CommonConstants.HvType hvType) {
        return (AbstractTransporterSelectionService) integrationLocatorService.
                getIntegrations(TransporterSelectionService.class).get(hvType);
    }
}
