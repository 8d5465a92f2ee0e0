/*
 * Copies backups from tape cartridges into repository storage for tape-to-repository recovery
 * jobs. The recovery job service fills the per-object state with the savepoints to recover. For
 * each savepoint, the cartridge holding it is made the current cartridge, and a different
 * cartridge loaded earlier is ejected. Around each plugin call the cartridge is marked READING and
 * then ONLINE, and a read activity is opened and then closed as OK or FAILED. The current
 * cartridge and the pending operation UUID are shared through the TapeCartridgeExecutionOrderState
 * of the parent run context. When a backup continues on another cartridge, that cartridge becomes
 * current and the savepoint creation is run again.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToRepositoryJobService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryJobServiceIntegration;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean its own instance, so the injected service and
 * inherited fields are not shared between runs.
 */
@Component(RecoveryBackupFromTapeDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupFromTapeDataCopy extends AbstractTapeBackupCopyDataCopy
{
    public static final String BEAN_NAME = "RecoveryBackupFromTapeDataCopy";
    @Autowired
    private RecoveryTapeBackupToRepositoryJobService recoveryTapeBackupToRepositoryJobService;

    /**
     * Rejects any job not flagged as a tape-to-repository recovery, using a localized message,
     * before any copying starts.
     */
    @Override
    protected void assertSupportedJob( Job job ) throws JobRunnerException
    {
        if( !job.isRecoveryTapeBackupToRepository() )
        {
            throw new JobRunnerException( Lang.get( "services.jobrunner.jo.action.job.not.supported" ) );
        }
    }

    @Override
    protected boolean shouldUseSourceSavepointType( boolean isTargetIncrementalWithFullBackups,
            BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage,
            JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode )
    {
        // Recovered savepoints always keep the source savepoint type
        return true;
    }

    /**
     * Takes a shared lock on the savepoint, owned by the job and tagged with the tape recovery
     * reason, so other shared users of the same savepoint are not blocked; the returned container
     * is later released by unLockResources.
     */
    @Override
    protected LockContainer lockSavepointForProcessing( Job job, BackupObject sourceBo, Savepoint savepoint )
    {
        return lockService
                .lock( CollectionUtils.arl(
                        LockRequest.shared( savepoint, LockOwner.create( job ), true,
                                LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE ) ),
                        null );
    }

    /**
     * Counterpart of lockSavepointForProcessing; it releases the whole container in one call.
     */
    @Override
    protected void unLockResources( LockContainer lockContainer )
    {
        lockService.unlock( lockContainer );
    }

    @Override
    public Pair< List< Savepoint >, List< Savepoint > > collectAffectedSavepoints( SourceObject jobObject,
            boolean isIncrementalWithFullBackups, boolean fullBackup, JobObjectRunContext jobObjectRunContext,
            RunJobObjectActionRequest request )
            throws Exception
    {
        // The service call must run first, because it is what fills the
        // RecoveryBackupFromTapeJobObjectState read a few lines below; a failed response aborts
        // collection with its reason as the exception message.
        RunJobObjectActionResponse response = recoveryTapeBackupToRepositoryJobService.calcRecoverySavepoints( request );
        if( response.isFail() )
        {
            throw new JobRunnerException( response.getReason() );
        }
        // the state has been filled in by the job service
        RecoveryBackupFromTapeJobObjectState state = getState( jobObjectRunContext );

        // The savepoints are copied into a new list so the returned pair does not alias the
        // state's collection; the removal list is always empty because recovery only adds
        // savepoints to the target.
        List< Savepoint > spToAdd = new ArrayList<>( state.getSavepointsForRecovery() );
        List< Savepoint > spToRemove = new ArrayList<>();
        return new ImmutablePair<>( spToAdd, spToRemove );
    }

    /**
     * Returns whichever cartridge was last stored in the shared cartridge state, so its result
     * changes after doBeforeCreateSavepoint or doAfterJobResponse switch cartridges.
     */
    @Override
    protected BackupObjectStorage getSourceStorage( JobObjectRunContext jobObjectRunContext ) throws Throwable
    {
        // The source cartridge is in the tape cartridge state
        TapeCartridgeExecutionOrderState tapeCartridgeState = jobObjectRunContext.getParentContext()
                .getActionState( TapeCartridgeExecutionOrderState.class );

        // The source cartridge is a GR entity which is reattached
        return gr.reattach( tapeCartridgeState.getTapeCartridge() );
    }

    /**
     * The target is the inventory object whose VID is recorded on the source object as its target
     * storage.
     */
    @Override
    protected BackupObjectStorage getTargetStorage( JobObjectRunContext jobObjectRunContext ) throws Throwable
    {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();

        return InventoryUtils.getExisting( gr, sourceObject.getTargetStorageVid() );
    }

    /**
     * Prepares the source cartridge for a plugin call: it finds the device the cartridge is
     * assigned to, marks the cartridge as READING, and opens a read activity when none is pending.
     */
    @Override
    protected void doBeforeCallPlugin( JobObjectRunContext jobObjectRunContext ) throws Throwable
    {
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

        TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext
                .getActionState( TapeCartridgeExecutionOrderState.class );
        // The source cartridge is in the tape cartridge state
        TapeCartridge sourceCartridge = ( TapeCartridge ) getSourceStorage( jobObjectRunContext );

        // The source device is the one the cartridge is assigned to
        TapeDevice sourceDevice = tapeService.getTapeDeviceByAssignedCartridge( sourceCartridge );

        TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration( sourceDevice );

        // Set before the copy starts; doAfterJobResponse puts the cartridge back to ONLINE
        // whatever the outcome.
        tapeCartridgeService.updateStatus( sourceCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.READING );
        // Generate event
        if( tapeCartridgeState.getTapeCartridgeOperationUuid() == null )
        {

            // A new operation UUID is made only when none is pending, so a second call before the
            // response reuses the open activity; doAfterJobResponse clears the UUID after it emits
            // the closing activity.
            tapeCartridgeState.setTapeCartridgeOperationUuid( UUID.randomUUID()
                    .toString() );
            integration
                    .generateActivity( sourceCartridge, tapeCartridgeState.getTapeCartridgeOperationUuid(),
                            AbstractTapeJobEvent.ACTION.READ, AbstractTapeJobEvent.TYPE.STARTED, null, null,
                            getCurrentInitiator( jobRunContext ), jobRunContext.getInitiatedByInfo() );
        }
    }

    /**
     * Finishes one copy: it restores the cartridge status, closes the read activity, and on the
     * multi-cartridge failure case moves to the next cartridge and retries savepoint creation.
     */
    @Override
    protected RunJobObjectActionResponse doAfterJobResponse( JobObjectRunContext jobObjectRunContext,
            RunDataCopyResponse runDataCopyResponse, Savepoint savepoint, JobObjectRunListener jobObjectRunListener,
            boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
            RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid, String internalSpIdentifier,
            DateTime copyDate, boolean isIncrementalWithFullBackups )
            throws Throwable
    {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        RunJobObjectActionResponse response = createResponse( runDataCopyResponse );

        TapeCartridgeExecutionOrderState tapeJobState = getTapeJobState( jobObjectRunContext );
        TapeCartridge sourceCartridge = ( TapeCartridge ) getSourceStorage( jobObjectRunContext );
        TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration( sourceCartridge );

        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

        // Done before the outcome is checked, so success, stop and failure all leave the cartridge
        // ONLINE.
        tapeCartridgeService.updateStatus( sourceCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE );

        // Stopped runs are handled like successful ones: the target is analyzed, with the stopped
        // flag passed through, and the activity is closed as OK.
        if( response.isOk() || response.isStopped() )
        {
            // Generate an event
            JobExecution jobExecution = gr.get( JobExecution.class, jobRunContext.getJobExecutionId() );
            // The keep settings come from the parent run context and the schedule name from the
            // stored JobExecution, so that execution must exist under the context's execution ID.
            dataCopyProcessingService
                    .analyzeBackupObjectTarget( runDataCopyResponse, jobObjectRunContext.getSourceObject(),
                            jobObjectRunContext.getSrcInfo(), response.isStopped(), null,
                            jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount(),
                            jobObjectRunContext.getJobExecutionStep(), jobExecution.getSummary().getScheduleName(),
                            getKeepImmutableSavepointCount( jobRunContext ) );

            integration.generateActivity( sourceCartridge, tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.READ, AbstractTapeJobEvent.TYPE.OK,
                    recoveryTapeBackupToRepositoryJobService.convertToReasonText( response.getReason() ), null,
                    getCurrentInitiator( jobRunContext ), jobRunContext.getInitiatedByInfo() );
            // Clearing the UUID makes the next doBeforeCallPlugin open a new STARTED activity.
            tapeJobState.setTapeCartridgeOperationUuid( null );
        }
        else if( response.isFail() )
        {
            alerter.l7info( Options.prefixedBy( sourceObject, savepoint, sourceCartridge ),
                    "services.tape.jo.recovery.from.tape.failed",
                    response.getReason() );

            // The plugin's last reported state can say SUCCEEDED even when the response failed; in
            // that case the activity is closed as OK instead of FAILED.
            BackupCopyFinishedJobStateInfo jobStateInfo = getJobStateOnFailedResponse( runDataCopyResponse );

            boolean jobStateInfoSucceeded = jobStateInfo != null
                    && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED
                    == jobStateInfo.getState();

            String reason = recoveryTapeBackupToRepositoryJobService.convertToReasonText( response.getReason() );

            // The latest alarm is fetched only when the reason has no text form, so the activity
            // always carries either the reason text or the alarm, never both from this code.
            Event latestEvent =
                    reason == null ? recoveryTapeBackupToRepositoryJobService
                            .getLatestAlarm( jobObjectRunContext.getJob(), jobObjectRunContext.getSourceObject(),
                                    sourceCartridge ) : null;

            integration.generateActivity( sourceCartridge, tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.READ,
                    jobStateInfoSucceeded ? AbstractTapeJobEvent.TYPE.OK : AbstractTapeJobEvent.TYPE.FAILED, reason,
                    latestEvent, getCurrentInitiator( jobRunContext ),
                    jobRunContext.getInitiatedByInfo() );
            tapeJobState.setTapeCartridgeOperationUuid( null );

            // This reason marks a backup that does not end on the current cartridge and continues
            // on another one.
            boolean incompleteBackupWithFull =
                    ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL.toString().equals( response.getReason() );
            if( incompleteBackupWithFull )
            {
                // May be null when no following cartridge exists; that case is handled further
                // down by a failed response.
                TapeCartridge nextCartridge = tapeCartridgeService.getNextCartridge( sourceCartridge );
                alerter.l7info( Options.prefixedBy( sourceObject, savepoint, sourceCartridge ),
                        "services.tape.job.next.source.cartridge.request", StringUtils.toString( nextCartridge ) );

                // The backup continues on the next cartridge, eject the current one
                integration.ejectCartridge( jobObjectRunContext.getJob(), sourceCartridge );
                // Unlock the tape and reset the prepared resources
                lockService.unlock( tapeJobState.getLockResult( sourceCartridge ) );

                // Prepared resources are reset after the eject and unlock so that doSelect below
                // prepares them again for the new cartridge.
                recoveryTapeBackupToRepositoryJobService.resetPreparedResources( runJobObjectActionRequest );

                // Stored even when null, so getSourceStorage now returns the next cartridge, or
                // nothing if none was found.
                tapeJobState.setTapeCartridge( nextCartridge );

                alerter.l7info( Options.prefixedBy( sourceObject, savepoint, nextCartridge ),
                        Lang.get( "services.tape.jo.recovery.from.tape.next.tape.waiting",
                                CommonUtils.getNoneOnEmptyName( nextCartridge ) ) );

                if( nextCartridge != null )
                {
                    // Perform the preparation for the next one
                    RunJobObjectActionResponse selectNextTapeResponse = recoveryTapeBackupToRepositoryJobService.doSelect( runJobObjectActionRequest );
                    // A failed or stopped selection is returned as-is and no savepoint is created.
                    if( !selectNextTapeResponse.isOk() )
                    {
                        return selectNextTapeResponse;
                    }
                    // Creation is rerun for the same savepoint with no previous savepoint UUID,
                    // and its response replaces this one.
                    return createSavepoint( savepoint, jobObjectRunContext, jobObjectRunListener, fullBackup,
                            fullBackupMode, runJobObjectActionRequest, null, internalSpIdentifier, false,
                            isIncrementalWithFullBackups );
                }
                else
                {
                    // Replaces the plugin's failure with a localized message saying no next
                    // cartridge could be found.
                    response = RunJobObjectActionResponse.failed(
                            Lang.get( "services.tape.jo.recovery.from.tape.cannot.find" ) );
                }
            }
        }

        // Reached for success, stop, and failures other than the multi-cartridge case, and holds
        // the response built from the plugin result.
        return response;
    }

    /**
     * Returns the plugin's last job state only when it is a BackupCopyFinishedJobStateInfo, and
     * null otherwise, including when no state was reported.
     */
    @Override
    protected BackupCopyFinishedJobStateInfo getJobStateOnFailedResponse( RunDataCopyResponse runDataCopyResponse )
    {
        if( runDataCopyResponse.getLastPluginJobState() != null && runDataCopyResponse
                .getLastPluginJobState() instanceof BackupCopyFinishedJobStateInfo )
        {
            return ( BackupCopyFinishedJobStateInfo ) runDataCopyResponse.getLastPluginJobState();
        }
        return null;
    }

    private RecoveryBackupFromTapeJobObjectState getState( JobObjectRunContext context )
    {
        return context.getActionState( RecoveryBackupFromTapeJobObjectState.class );
    }

    /**
     * Makes the cartridge holding the savepoint current. Example: with no cartridge stored, the
     * savepoint's first cartridge is stored and doSelect prepares it. If the savepoint is on B
     * while A is stored, A is ejected when ONLINE, B is stored, and doSelect runs again. If B is
     * already stored, nothing is done and success is returned.
     */
    @Override
    protected RunJobObjectActionResponse doBeforeCreateSavepoint( RunJobObjectActionRequest request,
            Savepoint sourceSavepoint )
            throws Throwable
    {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();

        // The source cartridge is in the tape cartridge state
        TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext.getParentContext()
                .getActionState( TapeCartridgeExecutionOrderState.class );

        // Only the first cartridge of the savepoint is used here; later cartridges of the same
        // backup are reached through the multi-cartridge branch of doAfterJobResponse.
        TapeCartridge sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint( sourceSavepoint );

        // reattach so that the cartridge used further on is not detached
        TapeCartridge usedSourceCartridge =
                tapeJobState.getTapeCartridge() == null ? null : gr.reattach( tapeJobState.getTapeCartridge() );

        if( usedSourceCartridge == null )
        {
            // Initialize the tape
            tapeJobState.setTapeCartridge( sourceCartridge );

            return recoveryTapeBackupToRepositoryJobService.doSelect( request );
        }
        else if( !usedSourceCartridge.equals( sourceCartridge ) )
        {
            // Different cartridge, let's eject the old one

            alerter.l7info( Options.prefixedBy( sourceObject, sourceSavepoint, sourceCartridge, usedSourceCartridge ),
                    "services.tape.job.next.source.cartridge.request", StringUtils.toString( sourceCartridge ) );

            // Only an ONLINE cartridge is ejected; in any other status the switch goes ahead
            // without an eject.
            if( TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE == usedSourceCartridge.getStatus() )
            {
                TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration( usedSourceCartridge );

                integration.ejectCartridge( job, usedSourceCartridge );
            }

            tapeJobState.setTapeCartridge( sourceCartridge );
            // Reset before doSelect prepares the newly stored cartridge.
            tapeJobState.setHasAllResourcesForJob( false );

            // Transporter is not needed anymore
            recoveryTapeBackupToRepositoryJobService.removeTransporterLoad( request );

            return recoveryTapeBackupToRepositoryJobService.doSelect( request );
        }

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Ejects the current cartridge after all savepoints are copied, but only when it is not
     * OFFLINE and its device is served by a tape library integration.
     */
    @Override
    public void doAfterCopySavepoints( RunJobObjectActionRequest request )
    {
        try
        {
            TapeCartridge sourceCartridge = ( TapeCartridge ) getSourceStorage( request.getContext() );
            if( sourceCartridge != null && TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != sourceCartridge.getStatus() )
            {
                // Eject the cartridge only if the cartridge is in a library
                Job job = request.getContext().getJob();
                TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration( sourceCartridge );
                if( integration instanceof TapeLibraryJobServiceIntegration )
                {
                    integration.ejectCartridge( job, sourceCartridge );
                }
            }
        }
        catch( Throwable t )
        {
            // Errors are logged and not rethrown, so a failed eject does not change the copy
            // result.
            alerter.error( t );
        }
    }

    /**
     * Releases the prepared recovery resources; a failure there is only logged, so the base class
     * postRun always runs and gives the response.
     */
    @Override public RunJobObjectActionResponse postRun( RunJobObjectActionRequest request )
    {
        try
        {
            // Release the resources prepared for the recovery
            recoveryTapeBackupToRepositoryJobService.resetPreparedResources( request );
        }
        catch( Throwable t )
        {
            alerter.error( t );
        }

        return super.postRun( request );
    }
}
