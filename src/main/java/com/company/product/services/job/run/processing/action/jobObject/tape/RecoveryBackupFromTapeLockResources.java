/*
 * Locks the target backup object for a tape recovery job before copying starts. It accepts only
 * the RECOVERY_VMS_FROM_TAPE job type with the recovery flag set. When every lock is granted, the
 * container is kept in the inherited locks field. A partial grant returns the base class failure
 * result, and an exception releases whatever was taken and returns a failure that can be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.AbstractLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component( RecoveryBackupFromTapeLockResources.BEAN_NAME )
@Scope( "prototype" )
public class RecoveryBackupFromTapeLockResources extends AbstractLockResources
{
    public static final String BEAN_NAME = "RecoveryBackupFromTapeLockResources";
    /**
     * The only job type this action accepts; assertSupportedJob checks the job against this set.
     */
    private static final Set< Job.TYPE > SUPPORTED_JOB_TYPE =
            CollectionUtils.set( Job.TYPE.RECOVERY_VMS_FROM_TAPE );

    @Override
    public RunJobObjectActionResponse run( RunJobObjectActionRequest request )
    {
        // Declared outside the try so the catch block can release locks that were granted before
        // an exception.
        LockContainer targetLocks = null;
        try
        {
            Job job = request.getContext().getJob();
            assertSupportedJob( job, SUPPORTED_JOB_TYPE );

            // A second check on top of the job type: the job must also be flagged as
            // tape-to-repository recovery.
            if( !job.isRecoveryTapeBackupToRepository() )
            {
                throw new JobRunnerException( Lang.get( "services.jobrunner.jo.action.job.not.supported" ) );
            }

            SourceObject sourceObject = gr.reattach( request.getContext().getSourceObject() );

            LockOwner lockOwner = LockOwner.create( job );
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;

            // The pair holds the lock container and an item passed on to hasFailed when the locks
            // are not all granted.
            Pair< LockContainer, Identifiable > result = lockTargetBo( sourceObject, lockOwner, lockReason );
            targetLocks = result.getOne();
            if( !targetLocks.areAllGranted() )
            {
                // The source item is looked up only for the failure report.
                Identifiable sourceItem = InventoryUtils.getExisting( gr, sourceObject.getSourceVid() );
                return hasFailed( targetLocks, false, job, sourceItem, result.getTwo() );
            }

            // Locks are stored for the base class only when all were granted; otherwise hasFailed
            // is responsible for the container.
            locks = targetLocks;
            return RunJobObjectActionResponse.succeeded();
        }
        catch( Throwable t )
        {
            alerter.error( t );

            cleanupLocks( targetLocks );

            // The failure is marked retryable, so the run may attempt locking again.
            return RunJobObjectActionResponse.failed(
                    Lang.get( "services.tape.recovery.from.tape.lock.resources.failed" ) ).setCanRetry( true );
        }
    }
}
