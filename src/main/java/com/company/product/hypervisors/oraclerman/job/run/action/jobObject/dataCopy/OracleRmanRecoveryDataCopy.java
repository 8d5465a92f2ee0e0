/*
 * Runs the data-copy step of an Oracle RMAN recovery job against the source database, using the
 * SelectRecoveryInfoResponse that an earlier action stored in the run context. The steps run in a
 * fixed order: shut the database down if needed, restore the control file when a backup piece was
 * selected, then recover to the stored SCN and incarnation keys. Progress is reported in steps
 * from 1000 to 9000. A failed recover whose error reason contains a listed code is retried once.
 * Other failures raise an error148 alarm and return a non-retryable failure.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.call.SelectRecoveryInfoResponse;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError148;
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
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a new instance, so runCount counts runs of one instance
 * only.
 */
@Component(OracleRmanRecoveryDataCopy.BEAN_NAME)
@Scope("prototype")
public class OracleRmanRecoveryDataCopy extends AbstractDataCopyOracleRman {
	public static final String BEAN_NAME = "OracleRmanRecoveryDataCopy";

	@Autowired
	private OracleRmanDatabaseService oracleRmanDatabaseService;

	/**
	 * assertSupportedJob rejects any job whose type is not in this set.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);
	/**
	 * A failed recover is retried once when its error reason contains one of these codes as a
	 * substring.
	 */
	private static final List<String> RETRY_ERROR_CODES = CollectionUtils.arl("ORA-01190");

	private int runCount = 0;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		// This is taken before the try so that the finally block can record the duration on every
		// exit path.
		final DateTime startTime = DateTime.now();
		try {
			final JobObjectRunContext jobObjectRunContext = request.getContext();
			final ProgressListener progress = request.getJobObjectRunListener().getProgressListener();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			
			progress.report(1000);
			
			StopListener stopListener = getStopListener();
			SourceObject sourceObject = request.getContext().getSourceObject();
			// The cast assumes the inventory object is an OracleRmanDatabase. Any other type
			// throws, and the catch turns that into a non-retryable failure.
			OracleRmanDatabase sourceDatabase = (OracleRmanDatabase) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

			// An earlier action must have stored this state. If it is null, the dereference below
			// throws and the catch reports a failure.
			SelectRecoveryInfoResponse recoveryInfo = jobObjectRunContext.getActionState(SelectRecoveryInfoResponse.class);
			
			// A closed database is still shut down when a control file is about to be restored.
			if(sourceDatabase.isDatabaseOpen() || (recoveryInfo.getRestoreControlFileBackupPiece() != null)) {
				oracleRmanDatabaseService.shutdownDatabase(sourceDatabase, stopListener);
			}

			progress.report(2000);
			
			// When no backup piece is set, this block is skipped and recovery runs straight after
			// the shutdown check.
			if(recoveryInfo.getRestoreControlFileBackupPiece() != null) {
				ExecuteCommandResponse restoreControlFileResponse = oracleRmanDatabaseService.restoreDatabaseControlFile(sourceDatabase, recoveryInfo.getRestoreControlFileBackupPiece(), stopListener);
				
				// Stop is checked before failure, so a user stop is reported as stopped rather
				// than raised as an error148 alarm.
				if(restoreControlFileResponse.isStopped()) {
					return RunJobObjectActionResponse.stopped();
				}
				if(restoreControlFileResponse.isFailed()) {
					String reason = OracleRmanUtils.getErrorReason(restoreControlFileResponse.getOutput());
					alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, sourceDatabase, eventRenderingService.describe(activity, job.getHvType()), reason));
					return RunJobObjectActionResponse.failed().setCanRetry(false);
				}
			}

			progress.report(3000);

			ExecuteCommandResponse response = oracleRmanDatabaseService.recoverDatabase(sourceDatabase, 
					recoveryInfo.getRecoverScn(), recoveryInfo.getCurrentIncarnationKey(), recoveryInfo.getResetIncarnationKey(), stopListener);

			progress.report(7000);
			
			// This check comes before the retry test, so a stopped recover is never retried.
			if(response.isStopped()) {
				return RunJobObjectActionResponse.stopped();
			}
			
			// There is only one retry. A second failure, even with the same code, falls through to
			// the alarm below.
			if(response.isFailed() && shouldRetryRecover(response)) {
				alerter.info("oracle.rman.services.jobrunner.jo.action.run.recover.retry", sourceDatabase.getName());
				// The retry passes the same SCN and incarnation keys as the first attempt.
				response = oracleRmanDatabaseService.recoverDatabase(sourceDatabase,
						recoveryInfo.getRecoverScn(), recoveryInfo.getCurrentIncarnationKey(), recoveryInfo.getResetIncarnationKey(), stopListener);
			}
			
			if(response.isFailed()) {
				String reason = OracleRmanUtils.getErrorReason(response.getOutput());
				alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, sourceDatabase, eventRenderingService.describe(activity, job.getHvType()), reason));
				return RunJobObjectActionResponse.failed().setCanRetry(false);
			}

			progress.report(9000);
			
			return RunJobObjectActionResponse.succeeded();
		} catch(Throwable t) {
			// Any throwable, including one from assertSupportedJob, is logged and returned as a
			// failure that cannot be retried.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		} finally {
			// This also runs for the early stopped and failed returns, so runCount and the
			// duration are updated on every path.
			runCount++;
			saveDataCopyDuration(request.getContext().getJobExecutionStep(), startTime);
		}
	}

	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		return RunJobObjectActionResponse.succeeded();
	}

	/**
	 * The run step is weighted 100, against 2 for the post-run step.
	 */
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 100;
	}

	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 2;
	}
	
	/**
	 * The error reason is parsed from the command output. For example, a reason containing
	 * "ORA-01190" returns true, and any other reason returns false.
	 */
	private boolean shouldRetryRecover(ExecuteCommandResponse recoverResponse) {
		String errorReason = OracleRmanUtils.getErrorReason(recoverResponse.getOutput());
		for(String errorCode: RETRY_ERROR_CODES) {
			if(errorReason.contains(errorCode)) return true;
		}
		return false;
	}
}
