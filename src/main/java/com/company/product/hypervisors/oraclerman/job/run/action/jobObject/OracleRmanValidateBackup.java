/*
 * Validates that an Oracle RMAN database can be restored to the recovery point picked earlier in
 * the same job object run. run reads the SelectRecoveryInfoResponse left in the context's action
 * state and loads the source database from inventory. When the incarnation is to be reset, it
 * shuts an open database down first. It then asks OracleRmanDatabaseService to validate the
 * restore with the recovery SCN and the current and reset incarnation keys. On failure it raises
 * an alarm and, if a reset was involved, sets the incarnation back; on success with a reset it
 * records the database as MOUNTED.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.call.SelectRecoveryInfoResponse;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError258;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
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

@Component(OracleRmanValidateBackup.BEAN_NAME)
@Scope("prototype")
public class OracleRmanValidateBackup extends AbstractJobObjectAction implements SupportsMainJoRun{

    public static final String BEAN_NAME = "OracleRmanValidateBackup";

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);


    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        try{
            JobObjectRunContext jobObjectRunContext = request.getContext();
            ProgressListener progress = request.getJobObjectRunListener().getProgressListener();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // Progress is reported in rising steps of 1000, 2000, 3000, 7000 and 9000 as the
            // stages complete.
            progress.report(1000);
            // State stored by an earlier action of this job object, read by type.
            SelectRecoveryInfoResponse recoveryInfo = jobObjectRunContext.getActionState(SelectRecoveryInfoResponse.class);

            StopListener stopListener = getStopListener();

            SourceObject sourceObject = request.getContext().getSourceObject();
            OracleRmanDatabase sourceDatabase = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            progress.report(2000);
            // Only when the incarnation key is being reset is an open database shut down before
            // validation; a closed database, or a run without a reset, is left as it is.
            if (recoveryInfo.isResetIncarnationKey() && sourceDatabase.isDatabaseOpen()) {
                oracleRmanDatabaseService.shutdownDatabase(sourceDatabase, stopListener);
            }
            progress.report(3000);
            ExecuteCommandResponse response = oracleRmanDatabaseService.validateRestoreDatabase(sourceDatabase,
                    recoveryInfo.getRecoverScn(), recoveryInfo.getCurrentIncarnationKey(),
                    recoveryInfo.getResetIncarnationKey(), stopListener);
            progress.report(7000);
            // Stop is checked before failure, so a stopped validation returns stopped without an
            // alarm and without a revert.
            if (response.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            if (response.isFailed()) {
                // The reason taken from the command output goes into the EventError258 alarm
                // raised on the job source.
                String reason = OracleRmanUtils.getErrorReason(response.getOutput());
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventError258(job, sourceDatabase, reason));
                // Only runs that asked for a reset go back to the incarnation key that was current
                // before the validation.
                if (recoveryInfo.isResetIncarnationKey()) {
                    revertDatabaseState(sourceDatabase, recoveryInfo.getCurrentIncarnationKey(), stopListener);
                }
                // A failed validation is not retryable, whereas a stop returns a stopped response
                // instead.
                return RunJobObjectActionResponse.failed().setCanRetry(false);
            }
            // With a reset, the stored state becomes MOUNTED and is saved through gr; without a
            // reset, the stored state is not touched.
            if (recoveryInfo.isResetIncarnationKey()) {
                sourceDatabase.setState(OracleRmanDatabase.STATE.MOUNTED);
                gr.save(sourceDatabase);
            }
            progress.report(9000);
            return RunJobObjectActionResponse.succeeded();


        } catch (Throwable t){

            // Any throwable, including an unsupported job type or a service error during shutdown
            // or revert, is reported and gives a non-retryable failure.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }


    }

    /**
     * Resets the incarnation to the given key, then reopens the database only when the database
     * object reports it open.
     */
    private void revertDatabaseState(OracleRmanDatabase database, Long incarnation, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        oracleRmanDatabaseService.resetIncarnationDatabase(database, incarnation, stopListener);
        if (database.isDatabaseOpen()) {
            oracleRmanDatabaseService.openDatabase(database, stopListener);
        }
    }
}
