/*
 * Shared base for the precondition actions that vet a job object before it is processed.
 * runIctOnJobObject gets an ICT result, reusing one held in storage-snapshot info or else asking
 * the ICT service. It stores the result as action state and may queue a discovery-item refresh for
 * sources that are invalid or gone. The repository checks first interrupt any space-reclaim
 * maintenance that can be interrupted. They then resolve entities inside a gr read and delegate
 * the attached/consistent test to JobRunPreConditionsService, which raises any alarm.
 * checkSourceRepository turns a failed test into a non-retryable failed response.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Common parts of Precondition actions.
 *
 */
public abstract class AbstractEnforcePreconditions extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected IctService ictService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    /**
     * The qualifier selects the bean registered under the name SettingsService.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected JobRunPreConditionsService jobRunPreConditionsService;

    /**
     * Returns the ICT response for the source object. sourceItem is used only to find the
     * discovery item to refresh, and only when it implements DiscoveryItemAware.
     */
    protected RunIctOnSourceObjectResponse runIctOnJobObject(SourceObject sourceObject, Job job, final Identifiable sourceItem, JobObjectRunContext jobObjectRunContext) throws IctServiceException {

        RunIctOnSourceObjectResponse response;
        // When storage-snapshot info exists for this object, its precomputed ICT result is reused
        // and the ICT service is not called.
        StorageSnapshotVmInfo storageSnapshotVmInfo = getStorageSnapshotVmInfo(jobObjectRunContext);
        if (storageSnapshotVmInfo != null) {
            response = storageSnapshotVmInfo.getIctOnSourceObject();
        } else {
            // The job is passed as the parent entity. Whether the parent's state is ignored comes
            // from the overridable hook ignoreParentEntityStateDuringIct.
            RunIctOnSourceObjectRequest runIctOnSourceObjectRequest = new RunIctOnSourceObjectRequest()
                    .setReason(IctService.REASON.JOB_RUN)
                    .setSourceObject(sourceObject)
                    .setSourceObjectParent(job)
                    .setIgnoreParentEntityStateDuringIct(ignoreParentEntityStateDuringIct())
                    .setActivity(activity);
            response = ictService.runIctOnSourceObject(runIctOnSourceObjectRequest);
        }

        // The response is stored on both branches, so later actions in the same run can read it
        // from the context.
        jobObjectRunContext.addActionState(new IctJobObjectState(response));

        // Source item is invalid or no longer exists. Schedule a refresh of its discovery item.
        if ((response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_INVALID) || response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST))
                && sourceItem instanceof DiscoveryItemAware) {
            try {
                // The refresh is planned only when this setting is enabled. If the setting is
                // unset it defaults to false.
                boolean autoRemoveNotFoundOrInvalid = settingsService.getBooleanValue("system.job.auto.remove.inaccessible.vm", false);
                if (autoRemoveNotFoundOrInvalid) {
                    // sourceItem is reattached inside a read before its discovery item is reached.
                    // The item's vid goes into the parent job run's post-run actions, so the
                    // refresh happens after the job run, not here.
                    gr.read(() -> {
                        Identifiable source = gr.reattach(sourceItem);
                        String diVid = InventoryTypeService.toVid(((DiscoveryItemAware) source).getDiscoveryItem());
                        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                        jobRunContext.getPostRunActions().getDiToUpdate().add(diVid);
                    });
                    alerter.l7info("services.jobrunner.jo.action.preconditions.planning.di.refresh");
                }
            } catch (Exception e) {
                // Any failure while planning the refresh is only alerted. The ICT response is
                // still returned and decides the outcome.
                alerter.error(e);
            }
        }

        return response;
    }

    /**
     * Reads the vid of the source BackupObject's repository in a read closure, then runs the
     * attached check with isTarget false.
     */
    protected RunJobObjectActionResponse checkSourceRepository(final Job job, final SourceObject sourceObject) throws Exception {
        // Just check repository attached on source VM
        String sourceStorageVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                return (T) InventoryTypeService.toVid(sourceItem.getRepository());
            }
        });
        // A false result becomes a failed response that cannot be retried, with the
        // source-repository reason.
        if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceStorageVid, false)) {
            return RunJobObjectActionResponse.failed().setReason(Lang.get("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent")).setCanRetry(false);
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Check that backup repository is attached.
     */
    protected Boolean checkAndAlarmRepoAttached(final Job job, final String sourceVid, final String storageVid, final boolean isTarget) throws Exception {
        // Maintenance is interrupted before, and outside, the read closure that performs the
        // check.
        checkAndInterruptMaintenance(storageVid);
        // Both vids are resolved with getExisting inside one read. The storage vid must name a
        // BackupRepository, or the cast throws.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
                BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, storageVid);
                return (T) checkAndAlarmRepoAttached(job, sourceItem, targetStorage, isTarget);
            }
        });
    }

    /**
     * Check and interrupt repository maintenance.
     */
    protected void checkAndInterruptMaintenance(String storageVid) throws Exception {
        // Resolves the vid and delegates to the entity overload.
        BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, storageVid);
        checkAndInterruptMaintenance(br);
    }

    protected void checkAndInterruptMaintenance(BackupRepository br) throws Exception {
        // Reattaching binds the repository to gr so that getStateInfo reads its current state.
        br = gr.reattach(br);
        StateInfo stateInfo = br.getStateInfo();
        // Only a state that can be interrupted triggers the request. A BackupServiceException is
        // alerted and swallowed, so the caller's check still runs.
        if (stateInfo.canBeInterrupted()) {
            try {
                InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest()
                        .setBr(br)
                        .setReason(Lang.get("services.backup.maintenance.stop.reason.by.job"));
                backupService.interruptSpaceReclaim(request);
            } catch (BackupServiceException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Check that backup repository is attached.
     */
    protected Boolean checkAndAlarmRepoAttached(final Job job, final Identifiable sourceItem, final BackupRepository repository, final boolean isTarget) {
        // The service receives this action's activity, so any alarm it raises is tied to the
        // running action.
        return jobRunPreConditionsService.checkAndAlarmRepoAttached(activity, job, sourceItem, repository, isTarget);
    }

    /**
     * Hook for subclasses. The default false lets the ICT take the parent job's state into
     * account.
     */
    protected boolean ignoreParentEntityStateDuringIct() {
        return false;
    }

}
