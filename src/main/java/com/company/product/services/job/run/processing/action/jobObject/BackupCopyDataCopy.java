/*
 * Copies the savepoints of a source backup object to a target storage as one job-object action of
 * a backup copy job, then applies retention to the target. On the first run,
 * collectAffectedSavepoints decides which source savepoints to copy and which target savepoints to
 * remove, matching them by creation time under either an expiration-date/maintain-exact approach
 * or a rule-set approach. The lists live in fields, so a later run on the same instance resumes
 * with whatever is still pending. run locks the savepoints and copies each pending one in order
 * through createSavepoint, which builds a plugin request in preparePluginCall and runs it through
 * runDataCopyCall. After each copy the file index is cloned to the new target savepoint. After all
 * copies, doAfterCopySavepoints removes the chosen target savepoints, keeping on
 * full-plus-incremental targets those a kept incremental still depends on.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.job.run.action.jobObject.listener.NasJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.flr.core.operations.DetectSourceVmOperation;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing1;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.timecounter.core.TimeCounterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so each lookup of the bean gets its own
 * instance. The run state in the fields below (runCount, the savepoint lists and fullBackup)
 * therefore belongs to one job-object action and persists only across repeated run calls on that
 * instance.
 */
@Component(value = BackupCopyDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupCopyDataCopy extends AbstractDataCopy {

	public static final String BEAN_NAME = "BackupCopyDataCopy";
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	@Autowired
	protected SavepointService savepointService;
	@Autowired
	protected BackupService backupService;
	@Autowired
	protected TapeBackupService tapeBackupService;
	@Autowired
	private JobSchedulePropertiesService jobSchedulePropertiesService;
	@Autowired
	private JobExecutionStepService jobExecutionStepService;
	@Autowired
	private BackupRepositoryService backupRepositoryService;
	@Autowired
	private TimeCounterService timeCounterService;
	@Autowired
	private FileIndexingService fileIndexingService;
	@Autowired
	private DetectSourceVmOperation detectSourceVmOperation;

	/**
	 * Number of run calls made on this instance, incremented in run's finally block even when a
	 * run fails. While it is 0, run computes the add and remove lists; afterwards it reuses them.
	 * preparePluginCall also reads it: on the first run with no target backup object, the plugin
	 * gets no custom state.
	 */
	protected int runCount = 0;
	/**
	 * Source savepoints still waiting to be copied, sorted by collectAffectedSavepoints. run
	 * removes each entry once it is copied, skipped or found deleted, so a later run on the same
	 * instance only sees what is left.
	 */
	protected List<Savepoint> savepointsToAdd;
	/**
	 * Savepoints whose copy returned OK or SKIPPED, across all runs of this instance, in copy
	 * order.
	 */
	protected List<Savepoint> addedSavepoints = new ArrayList<Savepoint>();
	/**
	 * Target savepoints chosen for removal on the first run. doAfterCopySavepoints narrows and
	 * removes them only after every copy has finished.
	 */
	protected List<Savepoint> savepointsToRemove;
	/**
	 * Whether the next copy is a full backup. Set on the first run, reset to false after each
	 * successful copy, and raised again per savepoint when the source savepoint type is followed.
	 */
	protected boolean fullBackup;

	/**
	 * Disk count passed to the plugin when the allocated-load map has no entry for the source
	 * transporter.
	 */
	private static final int DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING = 1;

	/**
	 * On the first call, builds the add and remove lists. It then locks, copies each pending
	 * savepoint in order, and finally applies target removal. A lock failure returns a retryable
	 * failure. A FAILED or STOPPED copy result is returned as is, with the remaining savepoints
	 * left pending. Any other Throwable is logged and returns a non-retryable failure.
	 */
	@Override
	public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
		try {
			final JobObjectRunContext jobObjectRunContext = request.getContext();
			final Job job = jobObjectRunContext.getJob();
			// Only BACKUP_COPY jobs pass. assertSupportedJob here also rejects tape targets by
			// throwing, which the outer catch turns into a non-retryable failure.
			assertSupportedJob(job);
			final SourceObject jobObject = jobObjectRunContext.getSourceObject();
			final BackupObject sourceBo = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
			final JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
			final ProgressListener progressListener = jobObjectRunListener.getProgressListener();
			final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
			final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
			// Null when schedule retention applies together with a custom retention setting (see
			// getSavepointRetentionMode). shouldUseSourceSavepointType then returns false, because
			// EXACT.equals(null) is false.
			JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, jobRunContext.hasCustomRetentionSetting());
			final JobConstants.FULL_BACKUP_MODE fullBackupMode = backupModeResponse.getFullBackupMode();
			// True only when the target storage is a BackupRepository whose data storage type is
			// INCREMENTAL_WITH_FULL_BACKUPS. The same value drives chain handling in
			// collectAffectedSavepoints and the full-backup decision below.
			final boolean isIncrementalWithFullBackups = isTargetIncrementalWithFullBackup((StorageType) InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid()));
			// Requires both source and target storages to be BackupRepository instances, because
			// shouldUseSourceSavepointType casts them.
			final boolean shouldUseSourceSavepointType = shouldUseSourceSavepointType(isIncrementalWithFullBackups, getSourceStorage(jobObjectRunContext), getTargetStorage(jobObjectRunContext), savepointRetentionMode);
			// The lists and the initial full-backup flag are computed once per instance. Later
			// calls continue with whatever the previous run left in savepointsToAdd.
			if(runCount == 0) {
				Pair<List<Savepoint>, List<Savepoint>> affectedSavepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {

					@SuppressWarnings("unchecked")
					@Override
					public <T> T execute() throws Exception {
						return (T) collectAffectedSavepoints(jobObject, isIncrementalWithFullBackups, backupModeResponse.isFullBackup(), jobObjectRunContext, request);
					}
				});
				this.savepointsToAdd = affectedSavepoints.getOne();
				this.savepointsToRemove = affectedSavepoints.getTwo();
				if(job.isTapeBackupRelated()) {
					fullBackup = backupModeResponse.isFullBackup();
				} else {
					// Non-tape jobs also start with a full copy when the target keeps
					// full-plus-incremental chains and the oldest savepoint to copy is older than
					// the first surviving target savepoint, or when none survives. Example: target
					// savepoints at t10 and t20, t10 due for removal, oldest to copy at t5. The
					// first survivor is t20, t5 is before it, so fullBackup becomes true.
					// Tape-related jobs follow only the selected backup mode.
					fullBackup = backupModeResponse.isFullBackup() || (isIncrementalWithFullBackups && willCopyOldestSavepointToTargetBo(savepointsToAdd, savepointsToRemove, jobObject));
				}
			}
			// Each savepoint gets an equal integer share of the progress scale (10000 for high
			// precision, else 100). With 3 savepoints at low precision the span is 100 / 3 = 33,
			// so the last savepoint ends at 99. An empty list yields 0 and avoids dividing by
			// zero.
			final int spProgressSpan = savepointsToAdd.isEmpty() ? 0 :
											(progressListener.isHighPrecision() ? 10000 : 100) /
											savepointsToAdd.size();
			int count = 0;
			final int initialCount = savepointsToAdd.size();
			int actualSavepointCopiedCount = 0;
			// Aggregates the per-savepoint child tasks into the job-object listener, sized by the
			// number of savepoints pending at the start of this run.
			AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(alerter, jobObjectRunListener, initialCount);
			// Accumulates every lock taken in this run, including target-savepoint locks added
			// inside the copy loop, so the finally block below can release them all.
			LockContainer finalLocks = null;
			try{
				// Every pending source savepoint is locked before any copy starts. Each container
				// is merged into finalLocks before assertLocked, so locks already taken are
				// released in finally even when an assertion throws.
				for(Savepoint savepoint : savepointsToAdd) {
					final LockContainer lockContainer = lockSavepointForProcessing(job, sourceBo, savepoint);
					finalLocks = LockContainer.mergeSuccessfulLocks(finalLocks, lockContainer);
					LockUtils.assertLocked(lockContainer);
				}

				for (Iterator<Savepoint> iterator = savepointsToAdd.iterator(); iterator.hasNext(); ) {
					// Stopping is checked before each savepoint. The finally block still releases
					// the locks, and unprocessed savepoints stay pending.
					if (isStopped()) {
						return RunJobObjectActionResponse.stopped();
					}
					// For repository-to-repository jobs, target savepoints are locked again on
					// each iteration. lockTargetSavepoints returns null while count is 0 or while
					// the job object has no target, and a null result adds nothing to finalLocks.
					if(job.isBackupCopyRepositoryToRepository()){
						List<LockContainer> locks =  lockTargetSavepoints(job, jobObject, count);
						if(locks != null) {
							LockContainer targetSpLocks = LockContainer.mergeSuccessfulLocks(locks.toArray(new LockContainer[0]));
							finalLocks = LockContainer.mergeSuccessfulLocks(finalLocks, targetSpLocks);
						}
					}
					// next() is called only after the stop check and target locking, so a stopped
					// run does not consume the savepoint.
					Savepoint savepoint = iterator.next();
					String prevSpUuid = null;

					// For tape targets, doBeforeCreateSavepoint must succeed before the copy; its
					// default here always succeeds. The previous identifier is the target backup
					// object's last savepoint UUID, but only when tapeBackupService reports a
					// complete savepoint on it; otherwise the copy has no previous savepoint.
					if(Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
						final RunJobObjectActionResponse selectAndLockCartridgeResponse = doBeforeCreateSavepoint(request, savepoint);
						if(!selectAndLockCartridgeResponse.isOk()) {
							return selectAndLockCartridgeResponse;
						}
						prevSpUuid = gr.readAndReturn(new ExecuteAndReturnClosure() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> T execute() throws Exception {
								SourceObject localTargetJo= gr.reattach(jobObject);
								if(localTargetJo.getTargetVid() != null) {
									BackupObject targetBo = (BackupObject) InventoryUtils.getExisting(gr, localTargetJo.getTargetVid());
									if(tapeBackupService.hasCompleteSavepoint(targetBo)) {
										return (T) targetBo.getLastSavepointUuid();
									}
								}
								return null;
							}
						});

					} else {
						// Repository targets chain the copy onto a target savepoint created before
						// this one, as chosen by getPreviousSavepoint, or onto none when the
						// target has no earlier savepoint.
						Savepoint previousSavepoint = getPreviousSavepoint(savepoint, jobObject);
						if (previousSavepoint != null) {
							prevSpUuid = previousSavepoint.getUuid();
						}
					}

					String internalSpIdentifier = null;
					// Recovery-from-tape jobs pass the savepoint's internal identifier to the
					// plugin and also run the pre-copy hook. A non-OK hook result ends the run
					// with that result.
					if(job.isRecoveryTapeBackup()){
						internalSpIdentifier = savepoint.getInternalSavepointIdentifier();
						RunJobObjectActionResponse checkResponse = doBeforeCreateSavepoint(request, savepoint);
						if(!checkResponse.isOk()) {
							return checkResponse;
						}
					}

					// The UUID is read before reattaching, because the reattached reference is
					// null when the savepoint no longer exists. Such a savepoint is logged,
					// dropped from the pending list and counted as processed, but not as actually
					// copied.
					final String uuid = savepoint.getUuid();
					savepoint = gr.reattach(savepoint);
					if(savepoint == null) {
						alerter.l7info("services.jobrunner.jo.action.backup.sp.removed", new Object[]{uuid});
						iterator.remove();
						count++;
						aggregatedJobObjectRunListener.finishChildTask();
						continue;
					}
					actualSavepointCopiedCount++;
					alerter.l7info(Options.prefixedBy(savepoint), "services.jobrunner.jo.action.backup.next.sp", count + 1, initialCount);

					// progress marks the start of this savepoint's share. The child listener is
					// scoped by withSpan to the range from count * span to (count + 1) * span.
					int progress = count * spProgressSpan;
					ProgressListener spProgressListener = progressListener.withSpan(progress, (count + 1) * spProgressSpan);
					aggregatedJobObjectRunListener.setProgressListener(spProgressListener);
					// When the source type is followed and no full copy is already pending, a FULL
					// source savepoint makes this copy full. An incremental source savepoint
					// leaves fullBackup false.
					if(shouldUseSourceSavepointType && !fullBackup) {
						fullBackup = Savepoint.TYPE.FULL.equals(savepoint.getType());
					}
					// The execution step records the backup type before each copy. The returned
					// step replaces the one in the context, so later reads see the update.
					JobExecutionStep jes = jobExecutionStepService.updateLastRunBackupType(jobObjectRunContext.getJobExecutionStep(), fullBackup);
					jobObjectRunContext.setJobExecutionStep(jes);
					// crossTapes is always false from here; getAndResetTargetBo receives it.
					final RunJobObjectActionResponse response = createSavepoint(savepoint, jobObjectRunContext, aggregatedJobObjectRunListener, fullBackup, fullBackupMode, request, prevSpUuid, internalSpIdentifier, false, isIncrementalWithFullBackups);

					// FAILED and STOPPED end the run at once, with this savepoint still pending
					// for a later run. OK and SKIPPED both count as done.
					switch(response.getResult()) {
						case FAILED:
						case STOPPED:
							aggregatedJobObjectRunListener.finishDataCopy();
							return response;
						case OK:
						case SKIPPED:
							// Only the first successful copy of a run uses the initial full flag.
							// Later copies are incremental unless the source type raises the flag
							// again.
							fullBackup = false;
							addedSavepoints.add(savepoint);
							iterator.remove();
							// A failure while closing the plugin call does not fail the copy; the
							// error is only logged.
							try {
								closeLastPluginCall(jobObject);
							}catch (Throwable t) { alerter.error(t); }
							count++;
							progress = count * spProgressSpan;
							jobObjectRunListener.reportProgress(progress);
							// File index cloning runs after each copied savepoint. Its failures
							// are handled inside and never change the copy result.
							processCopyFileIndexingData(job, jobObject, savepoint);
							alerter.l7info("services.jobrunner.jo.action.backup.done.sp", savepoint.getUuid(), progress / 100f);
							break;
						default:
							throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
					}
				}
			}catch(LockServiceException le){
				return handleFailedLocking(finalLocks, job, sourceBo, sourceBo);
			}finally {
				// Runs on every exit from the try, including the early stopped and failed returns.
				unLockResources(finalLocks);
			}

			// When every pending savepoint turned out to be deleted, the data-copy step is
			// reported as skipped rather than finished.
			if(actualSavepointCopiedCount == 0) {
				aggregatedJobObjectRunListener.skipStepDataCopy();
			} else {
				aggregatedJobObjectRunListener.finishDataCopy();
			}
			// Target removal runs only after all copies succeed. It logs its own errors instead of
			// failing the action.
			doAfterCopySavepoints(request);
			request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION);
			return RunJobObjectActionResponse.succeeded();
		}catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}finally{
			runCount++;
		}
	}

	/**
	 * Copies the file index of a just-copied savepoint to its counterpart on the target, found in
	 * the target backup object by the same UUID. Nothing happens when that counterpart is missing
	 * or the request builder returns null. On any failure it logs the error, then tries to
	 * identify the source VM and raise an EventErrorFileIndexing1 alarm. A failure on that path is
	 * only logged as well, so this method never throws.
	 */
	private void processCopyFileIndexingData(Job targetJob, SourceObject jobObject, Savepoint sourceSavepoint) {
		try {
			SourceObject localSourceObject = gr.reattach(jobObject);
			Savepoint targetSavepoint = savepointService.getSavepoint(localSourceObject.getTargetVid(), sourceSavepoint.getUuid());
			if (targetSavepoint != null) {
				CloneIndexRequest request = createCloneFileIndexingDataRequest(targetJob, sourceSavepoint, targetSavepoint, jobObject);
				if(request != null) {
					fileIndexingService.cloneIndex(request);
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
			try {
				VirtualMachine sourceVm = detectSourceVmOperation.run(sourceSavepoint.getId());
				String sourceVid = InventoryTypeService.toVid(sourceVm);
				JobTypeDescriptor descriptor = eventRenderingService.describe(activity, targetJob.getHvType(), sourceVid);
				alarm(new EventErrorFileIndexing1(targetJob, sourceVm, descriptor, Utils.getDescription(t)));
			} catch (Throwable t1) {
				alerter.error(t1);
			}
		}
	}

	/**
	 * Builds the clone request from both savepoints and their backup objects and repositories.
	 * Returns null when either repository can no longer be reattached, so indexing is skipped
	 * without an alarm. Throws JobRunnerException when a repository exists but has no UUID; the
	 * caller reports that as an indexing alarm.
	 */
	private CloneIndexRequest createCloneFileIndexingDataRequest(Job targetJob, Savepoint sourceSavepoint, Savepoint targetSavepoint, SourceObject jobObject) throws JobRunnerException {
		BackupObject sourceBackupObject = gr.get(BackupObject.class, sourceSavepoint.getBackupObjectSavepointId());
		BackupRepository sourceBackupRepository = gr.reattach(sourceBackupObject.getRepository());
		if(sourceBackupRepository == null) {
			return null;
		}
		String sourceBackupRepositoryUuid = sourceBackupRepository.getUuid();

		BackupObject targetBackupObject = gr.get(BackupObject.class, targetSavepoint.getBackupObjectSavepointId());
		BackupRepository targetBackupRepository = gr.reattach(targetBackupObject.getRepository());
		if(targetBackupRepository == null) {
			return null;
		}
		String targetBackupRepositoryUuid = targetBackupRepository.getUuid();

		// both repository uuids are required to clone the index
		if(sourceBackupRepositoryUuid  == null || targetBackupRepositoryUuid == null){
			throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.storage.uuid.null", sourceBackupRepositoryUuid, targetBackupRepositoryUuid));
		}

		// The target storage VID comes from the job object. The backup object and repository UUIDs
		// come from each savepoint's own backup object.
		return new CloneIndexRequest().setTargetJobId(targetJob.getId())
									  .setTargetJobName(targetJob.getName())
									  .setVmName(jobObject.getName())
									  .setTargetSavepointCreated(targetSavepoint.getCreated())
									  .setTargetStorageVid(jobObject.getTargetStorageVid())
									  .setTargetSavepointId(targetSavepoint.getId())
									  .setSourceSavepointId(sourceSavepoint.getId())
									  .setSourceBackupObjectUuid(sourceBackupObject.getUuid())
									  .setSourceBackupRepositoryUuid(sourceBackupRepositoryUuid)
									  .setTargetBackupObjectUuid(targetBackupObject.getUuid())
									  .setTargetBackupRepositoryUuid(targetBackupRepositoryUuid);
	}

	/**
	 * Returns null when no tape device is found for the savepoint.
	 */
	private String getTapeDeviceUuid(long savepointId) throws TapeServiceException{
		TapeDevice tapeDevice =  gr.reattach(tapeService.getTapeDeviceBySavepointId(savepointId));
		return tapeDevice != null ? tapeDevice.getUuid() : null;
	}

	/**
	 * Locks the current target savepoints for processing. Returns null when nothing has been
	 * processed yet in this run (copiedCount is 0) or the job object has no target yet. Otherwise
	 * it returns one container per target savepoint it locked.
	 */
	private List<LockContainer> lockTargetSavepoints(Job job, SourceObject jobObject, int copiedCount) throws Exception {
		List<LockContainer> locks = null;
		String targetVid = gr.reattach(jobObject).getTargetVid();
		if(copiedCount > 0 && targetVid != null) {
			final BackupObject targetBo = (BackupObject) InventoryUtils.get(gr, targetVid);
			// The target savepoints are read and reattached inside the closure; the lock calls
			// happen after it returns.
			List<Savepoint> targetSpList = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					final BackupObject bo = gr.reattach(targetBo);
					return (T) bo.getSavepoints()
							  .stream()
							  .map(sp -> gr.reattach(sp))
							  .collect(Collectors.toList());
				}
			});

			locks = new ArrayList<>(targetSpList.size());

			for (Savepoint sp : targetSpList) {
				LockedStatus lockedStatus = lockService.getLockedStatus(sp);
				// A null locked status counts as not locked by backup copy, so that savepoint gets
				// locked here.
				boolean spWasLockedByBackupCopy = lockedStatus != null && lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
				// backup copy has been the creator of a target savepoint
				// and as we have already lock on source and target,
				// we no more need to lock that target savepoint
				if (!spWasLockedByBackupCopy) {
					locks.add(lockSavepointForProcessing(job, targetBo, sp));
				}
			}
		}
		return locks;
	}

	/**
	 * Raises an EventError330 alarm and returns a retryable failure. The reason text uses reason1
	 * when no blocking owner is known, and reason2 with the owner's name otherwise.
	 */
	private RunJobObjectActionResponse handleFailedLocking(LockContainer failedLocks, Job job, Identifiable sourceItem, Identifiable lockItem) {
		BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();
		boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
		String key = hasNoBlockingOwner ? "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason2";
		alarm(new EventError330(job, sourceItem, lockItem, failedLocks, describe(job, InventoryTypeService.toVid(sourceItem))));
		return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(Lang.get(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()));
	}

	/**
	 * Returns false when nothing is to be copied. Otherwise it compares the first savepoint to
	 * copy with the first target savepoint, in the target's list order, whose creation time is not
	 * in the removal set, and returns true when the savepoint to copy is older. It also returns
	 * true when there is no target or every target savepoint is being removed.
	 */
	private boolean willCopyOldestSavepointToTargetBo(final List<Savepoint> savepointsToAdd, final List<Savepoint> savepointsToRemove, final SourceObject jobObject) throws Exception {
		if(savepointsToAdd.isEmpty()) {
			return false;
		}
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				// assume that savepointsToAdd is ordered
				Savepoint oldestSavepointToCopy = savepointsToAdd.get(0);
				BackupObject targetItem = (BackupObject) InventoryUtils.get(gr, jobObject.getTargetVid());
				// Removal is matched by creation timestamp, not by savepoint identity.
				Set<DateTime> toRemoveTimestampSet = savepointsToRemove.stream().map(Savepoint::getCreated).collect(Collectors.toSet());
				List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.<Savepoint>emptyList();
				for(Savepoint targetSavepoint : targetSavepoints) {
					if(!toRemoveTimestampSet.contains(targetSavepoint.getCreated())) {
						return (T) Boolean.valueOf(oldestSavepointToCopy.getCreated().isBefore(targetSavepoint.getCreated()));
					}
				}
				return (T) Boolean.TRUE;
			}
		});
	}

	/**
	 * Scans the target savepoints and keeps the last one, in list order, created strictly before
	 * the savepoint to add. Returns null when there is no target backup object or no earlier
	 * savepoint. Example: targets at t10, t20 and t30 with a savepoint at t25 give t20.
	 */
	private Savepoint getPreviousSavepoint(final Savepoint savepointToAdd, final SourceObject jobObject) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				SourceObject localSourceObject = gr.reattach(jobObject);
				BackupObject targetItem = (BackupObject) InventoryUtils.get(gr, localSourceObject.getTargetVid());
				List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.<Savepoint>emptyList();
				Savepoint previousSavepoint = null;
				for(Savepoint targetSavepoint : targetSavepoints) {
					if(targetSavepoint.getCreated().isBefore(savepointToAdd.getCreated())) {
						previousSavepoint = targetSavepoint;
					}
				}
				return (T) previousSavepoint;
			}
		});
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 100;
	}

	/**
	 * Before the base close, stamps the last plugin job with the target backup object's UUID and
	 * name, provided the plugin job, the target VID and the target object all exist. The cast
	 * expects the BackupCopyJobImpl built in preparePluginCall.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
		if(pluginJob != null){
			sourceObject = gr.reattach(sourceObject);
			if(sourceObject.getTargetVid() != null){
				BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid());
				if(bo != null){
					((BackupCopyJobImpl)pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
				}
			}
		}
		super.closeLastPluginCall(sourceObject);
	}

	/**
	 * Locks one savepoint of the given backup object with the job as owner and reason
	 * BACKUP_COPY_JOB_RUN. run uses it for source savepoints, and lockTargetSavepoints for target
	 * savepoints.
	 */
	protected LockContainer lockSavepointForProcessing(Job job, BackupObject sourceBo, Savepoint savepoint) throws Exception {
		return backupService.lockSavepointForProcessing(savepoint, sourceBo, LockOwner.create(job), false, true, LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
	}

	/**
	 * run passes the merged container, which stays null when no lock was taken at all.
	 */
	protected void unLockResources(LockContainer lockContainer) {
		backupService.unlockBackupResources(lockContainer);
	}

	/**
	 * Copies one savepoint. It gathers the plugin service, storages, transporter load, bandwidth
	 * and execution record from the run contexts, builds the plugin request, runs it and hands the
	 * result to doAfterJobResponse. Every Throwable is wrapped in JobRunnerException.
	 */
	protected RunJobObjectActionResponse createSavepoint(Savepoint savepoint, JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener, boolean fullBackup, final JobConstants.FULL_BACKUP_MODE fullBackupMode, RunJobObjectActionRequest runJobObjectActionRequest, String prevSavepointUuid, String internalSpIdentifier, boolean crossTapes, boolean isIncrementalWithFullBackups) throws JobRunnerException {
		try {
			JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
			final SourceObject jobObject = getAndResetTargetBo(gr.reattach(jobObjectRunContext.getSourceObject()), crossTapes);
			final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
			final AssignTransporterLoadResponse detectionResponse = jobObjectRunContext.getActionState(AssignTransporterLoadResponse.class);
			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
			BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

			BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
			final JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

			final BackupObjectStorage sourceStorage = getSourceStorage(jobObjectRunContext);
			final BackupObjectStorage targetStorage = getTargetStorage(jobObjectRunContext);

			Job job = gr.reattach(jobRunContext.getJob());

			// The timezone comes from the first schedule properties entry; an empty list throws,
			// and that becomes a JobRunnerException. copyDate is the job start expressed in that
			// timezone.
			List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.get(job);
			String resolveTimezone = jobSchedules.get(0).resolveTimezone();
			DateTime copyDate = DatetimeUtils.toTimezone(executionStartTime, resolveTimezone);
			// Null unless exact retention or a custom keep count applies; see
			// getSavepointExpirationDateByJob.
			DateTime expirationDate = getSavepointExpirationDateByJob(job, jobRunContext, savepoint);

			final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() throws Exception {
					// The bandwidth limit is null when the context holds no
					// BandwidthAllocationState.
					return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, savepoint.getUuid(), detectionResponse.getAllocatedLoad(), savepoint.getCreated(), jobRunContext.getAccountInfo(), jobObjectRunListener, fullBackup, fullBackupMode, bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(), sourceStorage, targetStorage, prevSavepointUuid, internalSpIdentifier, savepoint, expirationDate);
				}
			});

			// Hook that runs after the request is prepared and before the data copy; empty here.
			doBeforeCallPlugin(jobObjectRunContext);

			final RunDataCopyRequest request = new RunDataCopyRequest().setSrcInfo(srcInfo)
																	   .setPluginRequest(pluginJobRequest)
																	   .setPluginJobService(pluginJobService)
																	   .setContext(jobObjectRunContext);

            // When savepointCorruptionHandlingService.detectBackup returns true for the first
            // response, the same request runs once more and the second response is used.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(request);
            if(savepointCorruptionHandlingService.detectBackup(jobObject, runDataCopyResponse, activity)) {
                runDataCopyResponse = runDataCopyCall(request);
            }
			return doAfterJobResponse(jobObjectRunContext, runDataCopyResponse, savepoint, jobObjectRunListener, fullBackup, fullBackupMode, runJobObjectActionRequest, prevSavepointUuid, internalSpIdentifier, copyDate, isIncrementalWithFullBackups);
		} catch (Throwable t) {
			throw new JobRunnerException(t);
		}
	}

	/**
	 * Removes the given savepoints from the target backup object with the JOB_LEGACY_RETENTION
	 * removal action. Does nothing when the job object has no target VID. Any failure is rethrown
	 * as JobRunnerException.
	 */
	private void removeSavepoints(SourceObject sourceObject, List<Savepoint> savepointsToRemove) throws JobRunnerException {
		try {
			sourceObject = gr.reattach(sourceObject);
			String targetBoVid = sourceObject.getTargetVid();
			if (targetBoVid == null) {
				return;
			}
			BackupObject targetBo = (BackupObject) InventoryUtils.getExisting(gr, targetBoVid);
			RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.JOB_LEGACY_RETENTION)
					.setBo(targetBo)
					.setSpList(savepointsToRemove);
			backupService.removeBackupObjectSavepoints(removeRequest);
		} catch (Throwable t) {
			throw new JobRunnerException(t);
		}
	}

	/**
	 * Builds the plugin request for one savepoint copy. It holds a BackupCopyJobImpl describing
	 * source and target storages, transporters, backup objects and savepoint identifiers, plus
	 * progress, custom-state, volatile-object, stop, event and lock listeners. Each call creates a
	 * new random plugin job UUID.
	 */
	protected ExecuteJobRequest preparePluginCall(SourceObject sourceObject, JobExecution jobExecution, DateTime startTime, String spUuid, Map<Long, LoadDetailsHolder> allocatedLoad, DateTime spCreated, BasicAccountInfo accountInfo,
												  JobObjectRunListener jobObjectRunListener, boolean fullBackup, final JobConstants.FULL_BACKUP_MODE fullBackupMode, @N Long bandwidthLimit, BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage, String prevSavepointUuid, String internalSpIdentifier, Savepoint savepoint, DateTime expirationDate) throws Exception {
		sourceObject = gr.reattach(sourceObject);
		Job job = sourceObject.getJob();
		jobExecution = gr.reattach(jobExecution);

		BackupCopyJobImpl pluginJob = new BackupCopyJobImpl();

		BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
		BackupObject targetItem = sourceObject.getTargetVid() != null ? (BackupObject) InventoryUtils.get(gr, sourceObject.getTargetVid()) : null;
		sourceObject = gr.reattach(sourceObject);

		TransporterHost sourceTransporter = getTransporterHost(sourceStorage);
		TransporterHost targetTransporter = getTransporterHost(targetStorage);

		TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
		TransporterHostInfo targetTransporterInfo = PluginDtoHelperService.toPluginType(targetTransporter);
		JobOptions jobOptions = job.getJobOptions();
		// The disk count comes from the load allocated to the source transporter only.
		int disksToProcess = getDisksToProcess(allocatedLoad, sourceTransporter.getId());
		boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
		JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, jobOptions.getNetworkAccelerationMode());
		// The plugin job start date is the savepoint's creation time. The execution start time
		// goes into the edited source metadata as the copy date.
		pluginJob.setUuid(UUID.randomUUID().toString())
				 .setName(job.getName())
				 .setJobStartDate(spCreated)
				 .setSourceTransporter(sourceTransporterInfo)
				 .setTargetTransporter(targetTransporterInfo)
				 .setDisksToProcess(disksToProcess)
				 .setSourceBackupDataStorage(getPluginBackupDataStorage(sourceStorage))
				 .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
				.setSourceSavepointIdentifier(spUuid)
				.setSourceSavepointMetadata(editSourceMetadata(sourceObject, savepoint, job.getUuid(), job.getName(), startTime, expirationDate, job.getScheduleRetention()))
				.setTargetBackupDataStorage(getPluginBackupDataStorage(targetStorage))
				.setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
				.setPreviousTargetSavepointIdentifier(prevSavepointUuid)
				.setInternalSourceIdentifier(internalSpIdentifier)
				.setNetworkAccelerationMode(networkAccelerationMode)
				.setEncryptData(useEncryption)
				.setFullBackup(fullBackup)
				.setFullBackupMode(fullBackupMode)
				.setProfilingEnabled(jobOptions.isProfilingEnabled())
				.setBandwidthLimit(bandwidthLimit)
				.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.valueOf(sourceItem.getSourceType().name()));
		// On the very first run with no target backup object yet, the plugin starts without custom
		// state. Otherwise the job object's stored state is passed on, including on retries and on
		// copies onto an existing target.
		if(runCount == 0 && targetItem == null) {
			pluginJob.setCustomState(null);
		} else {
			pluginJob.setCustomState(sourceObject.getCustomState());
		}

		// The progress listener receives the source item name for both of its name arguments.
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
		JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo);
		PluginEventListener jel = createPluginEventListener(sourceObject, jobExecution, accountInfo, job, sourceItem, sourceTransporter, targetTransporter);
		VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, null, null, null, null, activity);
		// The plugin lock reason is RECOVERY_VMS_FROM_TAPE only for recovery from tape; every other
		// job uses BACKUP_COPY_JOB_RUN.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), job.isRecoveryTapeBackup() ? LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE : LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN, accountInfo);

		return new ExecuteJobRequest().setJob(pluginJob)
									  .setJobProgressListener(jpl)
									  .setCustomStateListener(csl)
									  .setJobVolatileObjectListener(vol)
				.setJobStopListener(getPluginStopListener())
									  .setJobEventListener(jel)
									  .setLockService(pluginLockService);
	}

	/**
	 * NAS sources get a NasJobPluginEventListener. Every other hypervisor type gets the VMware
	 * listener, with its last argument null.
	 */
	private PluginEventListener createPluginEventListener(SourceObject jobObject, JobExecution jobExecution, BasicAccountInfo accountInfo, Job job, BackupObject sourceItem, TransporterHost sourceTransporter, TransporterHost targetTransporter) {
		PluginEventListener jel;
		if(sourceItem.getHvType() == CommonConstants.HvType.NAS) {
			jel = new NasJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter);
		}else{
			jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null);
		}
		return jel;
	}

	/**
	 * Produces the edited source savepoint metadata sent with the plugin job: job identity, copy
	 * date, expiration date, and job retention flagged only when schedule retention is off. A
	 * non-null expiration date also sets PROTECT_UNTIL. preparePluginCall passes the execution
	 * start time as copyDate.
	 */
	private byte[] editSourceMetadata(SourceObject sourceObject, Savepoint savepoint, String jobUuid, String jobName, DateTime copyDate, DateTime expirationDate, Boolean scheduleRetention){
		EditSavepointMetadataRequest request = new EditSavepointMetadataRequest(savepoint).setSourceObject(sourceObject)
																						  .setJobUuid(jobUuid)
																						  .setJobName(jobName)
																						  .setCopied(copyDate)
																						  .setExpired(expirationDate)
																						  .setUseJobRetention(!scheduleRetention);
		if(expirationDate != null) {
			request.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
		}
		
		return savepointService.editSavepointMetadata(request);
	}

	/**
	 * Decides which source savepoints to copy and which target savepoints to remove, matching
	 * source and target savepoints by creation time. Expiration-date and maintain-exact runs take
	 * the first branch. Otherwise the retention mode must be RULESET, and survival is decided by
	 * determineSurvivors. Returns the add list sorted, plus the remove list, which is empty when
	 * there is no target backup object. Both branches log the decision as one message.
	 */
	protected Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(SourceObject jobObject,
																			   boolean isIncrementalWithFullBackups,
                                                                               boolean fullBackup,
																			   JobObjectRunContext jobObjectRunContext,
																			   RunJobObjectActionRequest request) throws Exception {
		jobObject = gr.reattach(jobObject);
		Job job = jobObject.getJob();
		BackupObject sourceItem = getSourceBo(jobObject);
		BackupObject targetItem = getTargetBo(jobObject);
		JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
		boolean hasCustomRetentionSetting = jobRunContext.hasCustomRetentionSetting();
		JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, hasCustomRetentionSetting);

		boolean isRunJobWithMaintainExactMode = isRunJobWithMaintainExactMode(jobRunContext);
		boolean isJobRunCreateSavepointWithExpirationDate = isJobRunCreateSavepointWithExpirationDate(job, hasCustomRetentionSetting);
		List<Savepoint> spToAdd = new ArrayList<>();
		List<Savepoint> spToRemove = new ArrayList<>();
		StringBuilder logBuilder = new StringBuilder("[");
		/*
		  The target expulsing logic is used in two different modes:
		  1. EXACT or FOREVER mode and Schedule retention
		  2. RuleSet mode or Legacy retention
		* */
		if(!job.getScheduleRetention() && (job.getScheduleRetention() || !isJobRunCreateSavepointWithExpirationDate)){
			logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.sp.rtn.mode", savepointRetentionMode));
		}else{
			String retentionApproachStr = job.getScheduleRetention() ? Lang.get("services.jobrunner.jo.action.backup.sp.schedule.retention.approach"):
					Lang.get("services.jobrunner.jo.action.backup.sp.legacy.retention.approach");
			String jobRunOptionStr = (isRunJobWithMaintainExactMode ? Lang.get("services.jobrunner.jo.action.backup.sp.rtn.run.maintain.exact"):
					Lang.get("services.jobrunner.jo.action.backup.sp.rtn.run.custom.retention", jobRunContext.getCustomKeepSavepointCount(), RenderingUtils.renderKeepSavepointType(jobRunContext.getCustomKeepSavepointType())));
			logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.sp.rtn.info", retentionApproachStr ,jobRunOptionStr));
		}
		// Maintain-exact or expiration-date path: every target savepoint is removed unless a rule
		// below adds its timestamp to survivedSet.
		if(isRunJobWithMaintainExactMode || isJobRunCreateSavepointWithExpirationDate){
			// An absent target starts with an empty list, so every source savepoint is a candidate
			// and nothing is removed.
			List<Savepoint> targetSpList = targetItem == null ? new ArrayList<>(5) : new ArrayList<>(targetItem.getSavepoints());
			Map<DateTime, Savepoint> targetSpMap = new HashMap<>(targetSpList.size());
			for(Savepoint sp : targetSpList){
				targetSpMap.put(sp.getCreated(), sp);
			}
			List<DateTime> candidates = new ArrayList<>(targetSpMap.keySet());
			Collections.sort(candidates);
			Set<DateTime> survivedSet = new HashSet<>();
			logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info",
											  String.join(", ", sourceItem.getSavepoints().stream().map(sp -> sp.toString2()).collect(Collectors.toList())),
											  String.join(", ", targetSpMap.values().stream().map(sp -> sp.toString2()).collect(Collectors.toList())))
			);
			Savepoint lastSourceSavepoint = sourceItem.getLastSavepoint();
			Savepoint lastTargetSavepoint = targetItem != null ? targetItem.getLastSavepoint() : null;
			// A source savepoint already on the target, at the same millisecond, survives. With
			// full-plus-incremental targets, keepSavepointChain is asked to keep its whole chain.
			for(Savepoint sp : sourceItem.getSavepoints()){
				long spTimestamp = sp.getCreated().getMillis();
				boolean exists = false;
				for(Savepoint spTarget : targetSpList){
					if(spTarget.getCreated().getMillis() == spTimestamp){
						exists = true;
						if(isIncrementalWithFullBackups){
							savepointService.keepSavepointChain(spTarget.getCreated(), targetSpMap, candidates, survivedSet, null, null);
						} else {
							survivedSet.add(spTarget.getCreated());
						}
						break;
					}
				}

				// With schedule retention, only savepoints newer than the latest target savepoint
				// are considered, unless the run maintains exact mode or the target is empty. Each
				// such savepoint adds its dependency chain from getDependSavepointChain; a failure
				// there is logged and skips that savepoint.
				if(job.getScheduleRetention()){
					DateTime lastTargetSp = lastTargetSavepoint != null ? lastTargetSavepoint.getCreated() : null;
					boolean isAfterLatestTargetSP = !isRunJobWithMaintainExactMode && lastTargetSp != null ? (lastTargetSavepoint != null && sp.getCreated().isAfter(lastTargetSavepoint.getCreated())):true;
					// The contains check keeps a savepoint already queued as part of an earlier
					// chain from being processed again.
					if(!exists && !spToAdd.contains(sp) && isAfterLatestTargetSP) {
						try {
							List<Savepoint> savepointList = getDependSavepointChain(isRunJobWithMaintainExactMode, isIncrementalWithFullBackups, jobRunContext, sp, targetSpMap.keySet(), spToAdd, lastSourceSavepoint.getCreated(), lastTargetSp);
							if(savepointList.size() > 0) {
								spToAdd.addAll(savepointList);
							}
						}catch (Throwable t) {
							alerter.error(t);
						}
					}
				} else if(!exists) {
					// Without schedule retention, every source savepoint missing on the target is
					// copied.
					spToAdd.add(sp);
				}
			}

			// Target-side survivors are: the last target savepoint unless a newer one is being
			// copied; savepoints returned by getDependantSavepoints; immutable savepoints; and, in
			// expiration-date mode, savepoints not yet expired at job start.
			if(targetItem != null) {
				if(shouldKeepLastSavepoint(spToAdd, lastTargetSavepoint)) {
					if(isIncrementalWithFullBackups){
						savepointService.keepSavepointChain(lastTargetSavepoint.getCreated(), targetSpMap, candidates, survivedSet, null, null);
					} else {
						survivedSet.add(lastTargetSavepoint.getCreated());
					}
				}

				List<DateTime> dependantSavepoints = savepointService.getDependantSavepoints(targetItem);
				for (DateTime dependantSavepoint : dependantSavepoints) {
					if(isIncrementalWithFullBackups) {
						savepointService.keepSavepointChain(dependantSavepoint, targetSpMap, candidates, survivedSet, null, null);
					} else {
						survivedSet.add(dependantSavepoint);
					}
				}

				BackupRepository br =  targetItem.getRepository();
				boolean supportImmutableLock = br != null && br.isImmutableObjectLockSupported();
				// The repository time is fetched at most once, and only when some target savepoint
				// has an immutable expiry.
				if(supportImmutableLock) {
					DateTime repositoryTime = null;
					for(Savepoint sp : targetSpList){
						if(sp.getImmutableExpired() == null) {
							continue;
						}
						if(repositoryTime == null) {
							repositoryTime = backupRepositoryService.getRepositoryTime(br);
						}
						if(savepointService.isImmutableSavepoint(sp, repositoryTime)) {
							if(isIncrementalWithFullBackups) {
								savepointService.keepSavepointChain(sp.getCreated(), targetSpMap, candidates, survivedSet, null, null);
							} else {
								survivedSet.add(sp.getCreated());
							}
						}
					}
				}


				if(isJobRunCreateSavepointWithExpirationDate){
					for(Savepoint sp : targetSpList) {
						// A savepoint survives when its expiration date is after the job start.
						// Savepoints without an expiration date are not kept by this rule.
						if(sp.getExpirationDate() != null && !survivedSet.contains(sp.getCreated()) && sp.getExpirationDate().isAfter(jobRunContext.getJobStarted().getMillis())){
							if(isIncrementalWithFullBackups) {
								savepointService.keepSavepointChain(sp.getCreated(), targetSpMap, candidates, survivedSet, null, null);
							}else {
								survivedSet.add(sp.getCreated());
							}
						}
					}
				}


				// Anything not in survivedSet is removed; matching is by creation timestamp.
				spToRemove = new ArrayList<>();
				for(Savepoint sp: targetSpList){
					if(!survivedSet.contains(sp.getCreated())){
						spToRemove.add(sp);
					}
				}
			}
		} else {
			// Rule-set path: any other retention mode, including null, is rejected.
			if(!isRuleSet(savepointRetentionMode)) {
				throw new FeatureNotSupportedException("unknown savepoint retention mode");
			}

			// The candidate map holds every target savepoint plus the source savepoints missing on
			// the target, keyed by creation time. targetTimestampSavepointMap holds only the
			// target ones.
			Map<DateTime, Savepoint> timestampSavepointMap = new HashMap<>(sourceItem.getSavepoints().size());
			Map<DateTime, Savepoint> targetTimestampSavepointMap = targetItem == null ? Collections.emptyMap() : new HashMap<DateTime, Savepoint>(targetItem.getSavepoints().size());
			if(targetItem != null){
				for(Savepoint sp : targetItem.getSavepoints()){
					timestampSavepointMap.put(sp.getCreated(), sp);
					targetTimestampSavepointMap.put(sp.getCreated(), sp);
				}
			}
			logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info",
											  CollectionUtils.toString(sourceItem.getSavepoints()),
											  targetTimestampSavepointMap.toString())
			);
			// New source savepoints are changed in place before survival is judged. With
			// full-plus-incremental targets their type follows fullBackup, and their expiration,
			// protection and immutable expiry are reset so that job retention judges them.
			for(Savepoint sp : sourceItem.getSavepoints()){
				if(!targetTimestampSavepointMap.containsKey(sp.getCreated())) {
					if(isIncrementalWithFullBackups) {
						sp.setType(fullBackup ? Savepoint.TYPE.FULL : Savepoint.TYPE.INCREMENTAL);
					}
					sp.setExpirationDate(null).setProtectedPolicy(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION); // always new savepoint
					sp.setImmutableExpired(null);
					timestampSavepointMap.put(sp.getCreated(), sp);
				}
			}
			JobOptions jobOptions = job.getJobOptions();
			// determineSurvivors applies the job's keep counts to all candidates and returns the
			// creation times to keep.
			DetermineSurvivorsResponse response = savepointService.determineSurvivors(new DetermineSurvivorsRequest()
																							  .setCandidates(timestampSavepointMap)
																							  .setHasIncrementalSavepointType(isIncrementalWithFullBackups)
																							  .setMaxSavepointCount(jobOptions.getMaxSavepointCount())
																							  .setKeepDayCount(jobOptions.getKeepDayCount())
																							  .setKeepMonthCount(jobOptions.getKeepMonthCount())
																							  .setKeepWeekCount(jobOptions.getKeepWeekCount())
																							  .setKeepYearCount(jobOptions.getKeepYearCount())
																							  .setKeepImmutableCount(jobOptions.getKeepImmutableCount())
																							  .setTargetItem(targetItem));

			Set<DateTime> survivedSet = new HashSet<>(response.getSurvivors());
			//for a full copy only the first new savepoint stays FULL, the following ones become INCREMENTAL
			if(isIncrementalWithFullBackups && fullBackup){
				// i counts the new savepoints that survive; every new savepoint after the first
				// survivor is marked INCREMENTAL. Example: new savepoints s1, s2 and s3 with
				// survivors s2 and s3. s1 and s2 stay FULL, s3 turns INCREMENTAL, and i ends at 2.
				int i = 0;
				for(Savepoint sp : sourceItem.getSavepoints()){
					if(!targetTimestampSavepointMap.containsKey(sp.getCreated())) {
						if(i > 0) {
							sp.setType(Savepoint.TYPE.INCREMENTAL);
						}
						if(survivedSet.contains(sp.getCreated())) {
							i += 1;
						}
					}
				}
				// With more than one surviving new savepoint, some types have changed, so
				// survivors are determined again on the updated map.
				if(i > 1) {
					// recalculate savepoints to keep
					response = savepointService.determineSurvivors(new DetermineSurvivorsRequest()
																		   .setCandidates(timestampSavepointMap)
																		   .setHasIncrementalSavepointType(isIncrementalWithFullBackups)
																		   .setMaxSavepointCount(jobOptions.getMaxSavepointCount())
																		   .setKeepDayCount(jobOptions.getKeepDayCount())
																		   .setKeepMonthCount(jobOptions.getKeepMonthCount())
																		   .setKeepWeekCount(jobOptions.getKeepWeekCount())
																		   .setKeepYearCount(jobOptions.getKeepYearCount())
																		   .setKeepImmutableCount(jobOptions.getKeepImmutableCount())
																		   .setTargetItem(targetItem));
					survivedSet = new HashSet<>(response.getSurvivors());
				}
			}

			// Only surviving savepoints that are not already on the target are copied.
			for(Savepoint sp : sourceItem.getSavepoints()){
				if(survivedSet.contains(sp.getCreated()) && !targetTimestampSavepointMap.containsKey(sp.getCreated())){
					spToAdd.add(sp);
				}
			}

			if(targetItem != null) {
				Savepoint lastTargetSavepoint = targetItem.getLastSavepoint();
				// The last target savepoint is kept unless a newer savepoint is being copied. For
				// chains its whole chain is kept, with only target timestamps as candidates.
				if(shouldKeepLastSavepoint(spToAdd, lastTargetSavepoint)) {
					if(isIncrementalWithFullBackups) {
						List<DateTime> candidates = new ArrayList<>(targetTimestampSavepointMap.keySet());
						Collections.sort(candidates);
						savepointService.keepSavepointChain(lastTargetSavepoint.getCreated(), targetTimestampSavepointMap, candidates, survivedSet, null, null);
					}else{
						survivedSet.add(lastTargetSavepoint.getCreated());
					}
				}
				spToRemove = new ArrayList<>();
				for(Savepoint sp: targetItem.getSavepoints()){
					if(!survivedSet.contains(sp.getCreated())){
						spToRemove.add(sp);
					}
				}
			}
		}
		// Sorted by Savepoint's natural ordering; willCopyOldestSavepointToTargetBo treats the
		// first element as the oldest.
		Collections.sort(spToAdd);
		// Schedule retention logs only the add list; otherwise the remove list is logged too.
		if(job.getScheduleRetention()){
			logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info",
											  String.join(", ", spToAdd.stream().map(sp -> sp.toString2()).collect(Collectors.toList()))));
		} else {
			logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info",
											  String.join(", ", spToAdd.stream().map(sp -> sp.toString2()).collect(Collectors.toList()))));
			logBuilder.append("\n" + Lang.get("services.jobrunner.jo.action.backup.list.sp.remove.info",
											  String.join(", ", spToRemove.stream().map(sp -> sp.toString2()).collect(Collectors.toList()))));
		}

		logBuilder.append("\n]");
		alerter.l7info(Options.prefixedBy(job), logBuilder.toString());
		return new ImmutablePair<>(spToAdd, spToRemove);
	}

	/**
	 * Returns true unless some savepoint to add was created after lastSavepoint, so an empty list
	 * returns true. Example: last target at t20 with additions at t10 and t30 gives false, because
	 * of t30.
	 */
	private boolean shouldKeepLastSavepoint(List<Savepoint> spToAdd, Savepoint lastSavepoint) {
		boolean keep = true;
		// if existing spToAdd follow in time the target BO last Savepoint then remove Savepoint
		for(Savepoint sp : spToAdd){
			if(sp.getCreated().isAfter(lastSavepoint.getCreated())){
				keep = false;
				break;
			}
		}
		return keep;
	}

	/**
	 * True only for full-plus-incremental targets under EXACT retention whose source and target
	 * repositories share a data storage type. Both storages are cast to BackupRepository.
	 */
	protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups, BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage, JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode) {
		BackupRepository sourceRepository = (BackupRepository) sourceStorage;
		BackupRepository targetRepository = (BackupRepository) targetStorage;
		return isTargetIncrementalWithFullBackups &&
				sourceRepository.getDataStorageType() == targetRepository.getDataStorageType() &&
				JobOptions.SAVEPOINT_RETENTION_MODE.EXACT.equals(savepointRetentionMode);
	}

	/**
	 * False for any storage that is not a BackupRepository, including null.
	 */
	protected boolean isTargetIncrementalWithFullBackup(StorageType targetStorageType) {
		return  (targetStorageType instanceof BackupRepository) &&
				((BackupRepository) targetStorageType).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
	}

	/**
	 * Removes the chosen target savepoints after copying. When timeCounterService reports a system
	 * time change, removal is suspended for this run. Failures are logged only.
	 */
	protected void doAfterCopySavepoints(RunJobObjectActionRequest request) {
		try {
			SourceObject sourceObject = request.getContext().getSourceObject();
			boolean isSavepointRemovalSuspended = timeCounterService.systemTimeChanged();
			if(!isSavepointRemovalSuspended) {
				// keep target savepoints that later incremental savepoints still depend on
				filterSavepointsToRemoveAfterCopy(savepointsToRemove, sourceObject);
				if(savepointsToRemove != null && !savepointsToRemove.isEmpty()) {
					removeSavepoints(sourceObject, savepointsToRemove);
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 2;
	}

	/**
	 * Accepts only BACKUP_COPY jobs and rejects tape targets with a localized JobRunnerException.
	 */
	protected void assertSupportedJob(Job job) throws JobRunnerException {
		assertSupportedJob(job, CollectionUtils.set(Job.TYPE.BACKUP_COPY));
		if(Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
			throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
		}
	}

	/**
	 * Looks up the source with getExisting; getTargetBo below uses get, and its callers treat a
	 * null result as no target yet.
	 */
	protected BackupObject getSourceBo(SourceObject jobObject) {
		return (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
	}

	protected BackupObject getTargetBo(SourceObject jobObject) {
		return (BackupObject) InventoryUtils.get(gr, jobObject.getTargetVid());
	}

	/**
	 * Repository storages convert directly. Tape cartridges are resolved through the tape device
	 * they are assigned to. Anything else throws FeatureNotSupportedException.
	 */
	protected PluginBackupDataStorage getPluginBackupDataStorage(BackupObjectStorage backupObjectStorage) throws Exception {
		if (backupObjectStorage instanceof BackupRepository) {
			return PluginDtoHelperService.toPluginType(backupObjectStorage, false);
		} else if (backupObjectStorage instanceof TapeCartridge) {
			TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
			TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
			return tapeService.getTapeDeviceJobServiceIntegration(tapeDevice).getPluginBackupDataStorage(tapeCartridge);
		} else {
			throw new FeatureNotSupportedException("Backup object storage unsupported");
		}
	}

	/**
	 * A repository gives its own transporter; a cartridge gives the transporter assigned to its
	 * tape device.
	 */
	protected TransporterHost getTransporterHost(BackupObjectStorage backupObjectStorage) throws Exception {
		if (backupObjectStorage instanceof BackupRepository) {
			return ((BackupRepository) backupObjectStorage).getTransporterHost();
		} else if (backupObjectStorage instanceof TapeCartridge) {
			TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
			TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
			return tapeDevice.getAssignedTransporter();
		} else {
			throw new FeatureNotSupportedException("Storage is invalid");
		}
	}

	/**
	 * The source storage is the repository of the source backup object.
	 */
	protected BackupObjectStorage getSourceStorage(final JobObjectRunContext jobObjectRunContext) throws Throwable {
		SourceObject sourceObject = jobObjectRunContext.getSourceObject();
		final BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
		return gr.reattach(sourceItem.getRepository());
	}

	/**
	 * The target storage is looked up by the job object's target storage VID.
	 */
	protected BackupObjectStorage getTargetStorage(final JobObjectRunContext jobObjectRunContext) throws Throwable {
		SourceObject sourceObject = jobObjectRunContext.getSourceObject();
		return (BackupObjectStorage) InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
	}

	/**
	 * Pre-copy hook that succeeds by default. A non-OK result ends run, which returns it.
	 */
	protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint savepoint) throws Throwable {
		return RunJobObjectActionResponse.succeeded();
	}

	protected void doBeforeCallPlugin(final JobObjectRunContext jobObjectRunContext) throws Throwable {}

	/**
	 * Turns the data-copy response into an action response. For OK or STOPPED it computes the
	 * target savepoint's expiration date and lets dataCopyProcessingService analyze the target.
	 * Other results are returned without analysis.
	 */
	protected RunJobObjectActionResponse doAfterJobResponse(final JobObjectRunContext jobObjectRunContext,
															RunDataCopyResponse runDataCopyResponse,
															Savepoint savepoint,
															JobObjectRunListener jobObjectRunListener,
															boolean fullBackup, final JobConstants.FULL_BACKUP_MODE fullBackupMode,
															RunJobObjectActionRequest runJobObjectActionRequest,
															String prevSpUuid,
															String internalSpIdentifier,
															DateTime copyDate,
															boolean isIncrementalWithFullBackups) throws Throwable {
		RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
		if(response.isOk() || response.isStopped()) {
			JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
			boolean isRunJobWithMaintainExactMode = isRunJobWithMaintainExactMode(jobRunContext);
			Job job = gr.reattach(jobRunContext.getJob());
			DateTime expiredDate = null;
			try{
				// Maintain-exact runs with schedule retention take the date from the source job's
				// retention. All other runs compute it from the run's custom keep type and count.
				// A failure leaves the date null.
				if(isRunJobWithMaintainExactMode && job.getScheduleRetention()) {
					expiredDate = getSavepointExpiredDateBySourceJob(savepoint, jobObjectRunContext.getSourceObject()
																								   .getSourceVid(), isIncrementalWithFullBackups);
				} else {
					expiredDate = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(savepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
				}
			}catch (Throwable t) {
				alerter.error(t);
			}

			// Maintain-exact runs pass the savepoint's immutable expiry and no immutable keep
			// count; other runs pass the keep count and no expiry.
			dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(),
					response.isStopped(), savepoint.getDescription(), copyDate, jobObjectRunContext.getJobExecutionStep(), jobExecution.getSummary().getScheduleName(), isRunJobWithMaintainExactMode ? null : getKeepImmutableSavepointCount(jobRunContext), isRunJobWithMaintainExactMode ? savepoint.getImmutableExpired() : null, expiredDate);
		}
		return response;
	}
	
	protected boolean isExactly(JobOptions.SAVEPOINT_RETENTION_MODE mode) {
		return JobOptions.SAVEPOINT_RETENTION_MODE.EXACT.equals(mode);
	}
	
	protected boolean isRuleSet(JobOptions.SAVEPOINT_RETENTION_MODE mode) {
		return JobOptions.SAVEPOINT_RETENTION_MODE.RULESET.equals(mode);
	}

	protected TapeDeviceJobServiceIntegration getTapeDeviceIntegration(TapeCartridge cartridge) throws TapeServiceException{
		return tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge));
	}

	/**
	 * Returns the job object unchanged; crossTapes is not used here.
	 */
	protected SourceObject getAndResetTargetBo(SourceObject jobObject, boolean crossTapes) throws JobRunnerException {
		return  jobObject;
	}

	/**
	 * Reads the GENERIC_TASK load allocated to the transporter. A missing entry is logged together
	 * with the whole map and yields 1.
	 */
	private int getDisksToProcess(Map<Long, LoadDetailsHolder> allocatedLoad, long transporterId) {
		LoadDetailsHolder loadDetailsHolder = allocatedLoad.get(transporterId);
		if(loadDetailsHolder == null) {
			alerter.l7error("services.jobrunner.jo.action.backup.sp.no.allocated.load", transporterId, new SerializationUtils.PrettyPrintingMap(allocatedLoad).toString());
			return DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING;
		}
		return loadDetailsHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
	}

	/**
	 * With schedule retention, repository-to-repository jobs get EXACT and tape copies get
	 * FOREVER, and both get null when the run has a custom retention setting. Any other job, and
	 * every job without schedule retention, uses the mode in its job options.
	 */
	protected JobOptions.SAVEPOINT_RETENTION_MODE getSavepointRetentionMode(Job job, boolean hasCustomSavepointRetentionSetting){
		if(job.getScheduleRetention()){
			if(job.isBackupCopyRepositoryToRepository()){
				if(hasCustomSavepointRetentionSetting){
					return null;
				}
				return JobOptions.SAVEPOINT_RETENTION_MODE.EXACT;
			}else if(job.isBackupCopyToTape()){
				if(hasCustomSavepointRetentionSetting){
					return null;
				}
				return JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER;
			}
			return job.getJobOptions().getSavepointRetentionMode();
		}
		return job.getJobOptions().getSavepointRetentionMode();
	}

	/**
	 * Reduces to scheduleRetention || hasCustomSavepointRetentionSetting: a schedule-retention job
	 * always qualifies, and a legacy job only with a custom setting.
	 */
	public boolean isJobRunCreateSavepointWithExpirationDate(Job job, boolean hasCustomSavepointRetentionSetting) {
		boolean jobWithScheduleRetention = job.getScheduleRetention();
		boolean oldJobHasCustomRetention = !jobWithScheduleRetention && hasCustomSavepointRetentionSetting;
		return jobWithScheduleRetention || oldJobHasCustomRetention;
	}

	/**
	 * Picks the expiration date written into the copied savepoint's metadata. For
	 * repository-to-repository jobs, two cases keep the source savepoint's own expiration date:
	 * exact retention, or a manual schedule-retention run with no schedule and no custom setting.
	 * With a schedule attached, exactness means the schedule has no custom keep count. Otherwise a
	 * custom keep count computes a date from the creation time; without one the result is null.
	 * Errors are logged and yield null.
	 */
	private DateTime getSavepointExpirationDateByJob(Job job, JobRunContext jobRunContext, Savepoint savepoint){
		try {
			DateTime expiredDate = null;
			boolean isExactly = false;
			boolean isManualRunExactly = false;
			if (job.isBackupCopyRepositoryToRepository()) {
				isExactly = JobOptions.SAVEPOINT_RETENTION_MODE.EXACT == job.getJobOptions().getSavepointRetentionMode();
				isManualRunExactly = job.getScheduleRetention() && !jobRunContext.isScheduledRun() && jobRunContext.getJobSchedule() == null && !jobRunContext.hasCustomRetentionSetting();
				if(job.getScheduleRetention() && (jobRunContext.getJobSchedule() != null)) {
					JobScheduleProperties schedule = jobRunContext.getJobSchedule();
					isExactly = schedule.getCustomKeepSavepointCount() == null;
				}
			}
			if (isExactly || isManualRunExactly) {
				expiredDate = savepoint.getExpirationDate();
			} else if(jobRunContext.getCustomKeepSavepointCount() != null){
				expiredDate = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(savepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
			}
			return expiredDate;
		}catch (Throwable t){
			alerter.error(t);
		}
		return null;
	}

	/**
	 * Only repository-to-repository jobs can maintain exact mode: with schedule retention when the
	 * run has no custom setting, otherwise when the job options say EXACT.
	 */
	private boolean isRunJobWithMaintainExactMode(JobRunContext jobRunContext) {
		Job job = jobRunContext.getJob();

		if(job.isBackupCopyRepositoryToRepository()){
			if(job.getScheduleRetention()){
				return !jobRunContext.hasCustomRetentionSetting();
			}else{
				return isExactly(job.getJobOptions().getSavepointRetentionMode());
			}
		}else {
			return false;
		}
	}

	/**
	 * Returns the savepoints to copy for a source savepoint missing on the target, including its
	 * chain members when the target keeps chains. Exact mode judges expiry by each savepoint's own
	 * expiration date. Other modes use the run's custom keep type and count, counted from the
	 * creation time.
	 */
	private List<Savepoint> getDependSavepointChain(boolean isExactMode,
													boolean isIncFullBackupType,
													JobRunContext jobRunContext,
													Savepoint checkedSavepoint,
													Set<DateTime> targetSpSet,
													List<Savepoint> spToAdd,
													DateTime lastSourceSavepoint,
													DateTime lastTargetSp) throws SavepointServiceException {
		List<Savepoint> savepoints = new ArrayList<>();
		if(isIncFullBackupType) {
			List<Savepoint> chainSavepoints = savepointService.getChainFullIncSavepointList(checkedSavepoint);
			// An incremental whose chain already has a member in spToAdd returns nothing, so each
			// chain is added only once.
			if(checkedSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL) && spToAdd.size() > 0) {
				for(Savepoint s : spToAdd) {
					if(chainSavepoints.contains(s)) {
						return savepoints;
					}
				}
			}
			// The chain is considered only if at least one member is still unexpired at job start.
			// An empty chain therefore returns nothing before get(size - 1) is reached.
			boolean keepChain = hasSavepointNotExpiredYetInChain(isExactMode, jobRunContext, chainSavepoints);
			if(keepChain) {
				// A chain that holds the latest source savepoint is copied whole, minus members
				// already on the target and, outside exact mode, members not newer than the latest
				// target savepoint.
				boolean isLastSourceChain = chainSavepoints.stream().anyMatch(t -> t.getCreated().equals(lastSourceSavepoint));
				Savepoint lastSavepoint = chainSavepoints.get(chainSavepoints.size()-1);
				for(Savepoint savepoint : chainSavepoints) {
					boolean isAfterLatestTargetSP = isExactMode ? true : (lastTargetSp == null || savepoint.getCreated().isAfter(lastTargetSp));
					if(!targetSpSet.contains(savepoint.getCreated()) && isAfterLatestTargetSP) {
						if (isLastSourceChain) {
							savepoints.add(savepoint);
						}else if(savepoint.getType().equals(Savepoint.TYPE.INCREMENTAL)){
							// In other chains an expired incremental is still copied when a later
							// chain member is unexpired, since that member builds on it. The last
							// member is copied only if it is itself unexpired, and FULL members
							// are always copied. Example: chain F1, I2, I3 with I2 expired and I3
							// not gives F1, I2 and I3.
							Long jobStartedMillis = jobRunContext.getJobStarted().getMillis();
							boolean savepointNotExpiredYet;
							if(isExactMode){
								savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, savepoint.getExpirationDate(), null, null, null);
							}else{
								savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, null, savepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
							}
							if(savepointNotExpiredYet){
								savepoints.add(savepoint);
							}else if(!savepoint.equals(lastSavepoint)){
								List<Savepoint> savepointList = chainSavepoints.stream().filter(s -> s.getCreated().isAfter(savepoint.getCreated())).collect(Collectors.toList());
								boolean hasDependSavepointNotExpired = hasSavepointNotExpiredYetInChain(isExactMode, jobRunContext, savepointList);
								if(hasDependSavepointNotExpired){
									savepoints.add(savepoint);
								}
							}
						} else {
							savepoints.add(savepoint);
						}
					}
				}
			}
		} else if(isExactMode){
			// Without chains, in exact mode, the savepoint is copied when it has no expiration
			// date or expires after the job start.
			if(!targetSpSet.contains(checkedSavepoint.getCreated())) {
				boolean spNotExpiredAfterCopy = checkedSavepoint.getExpirationDate() != null && checkedSavepoint.getExpirationDate().isAfter(jobRunContext.getJobStarted().getMillis());
				if(checkedSavepoint.getExpirationDate() == null || spNotExpiredAfterCopy) {
					savepoints.add(checkedSavepoint);
				}
			}
		} else {
			// Otherwise the expiry is computed from the custom keep type and count and must fall
			// after the job start.
			if(!targetSpSet.contains(checkedSavepoint.getCreated())) {
				DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(checkedSavepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
				boolean spNotExpiredAfterCopy = expired.isAfter(jobRunContext.getJobStarted().getMillis());
				if(spNotExpiredAfterCopy) {
					savepoints.add(checkedSavepoint);
				}
			}
		}
		return savepoints;
	}

	/**
	 * A non-null keep type switches to a date computed from the creation time. Otherwise a null
	 * expiration date counts as never expiring.
	 */
	private boolean savepointNotExpiredYet(Long jobStartedMillis, DateTime expirationDate, DateTime savepointCreated, JobScheduleConstants.CustomKeepSavepointType keepSavepointType, Integer keepSavepointCount){
		if(keepSavepointType != null) {
			DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(savepointCreated, keepSavepointType, keepSavepointCount);
			return expired.isAfter(jobStartedMillis);
		}else{
			return expirationDate == null
						|| expirationDate.isAfter(jobStartedMillis);
		}
	}

	/**
	 * True when any member is unexpired at job start; false for an empty list.
	 */
	private boolean hasSavepointNotExpiredYetInChain(boolean isRunJobWithMaintainExactMode, JobRunContext jobRunContext, List<Savepoint> chainSavepoints){
		Long jobStartedMillis = jobRunContext.getJobStarted().getMillis();
		for(Savepoint s : chainSavepoints){
			if(isRunJobWithMaintainExactMode){
				boolean savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, s.getExpirationDate(), null, null, null);
				if(savepointNotExpiredYet){
					return true;
				}
			} else {
				boolean savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, null, s.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
				if(savepointNotExpiredYet) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Computes the expiration date that the source job's own retention gives this savepoint. It
	 * uses the first blocking job among the jobs targeting the source VID, and only when that job
	 * does not use schedule retention. All savepoints of the same backup object, ascending by
	 * creation, go to calculateExpirationDate with the job's day, week, month and year counts.
	 * Returns null when there is no such job or no date for this savepoint.
	 */
	private DateTime getSavepointExpiredDateBySourceJob(Savepoint savepoint, String sourceVid, boolean isIncrementalWithFullBackups) throws Throwable {
		savepoint = gr.reattach(savepoint);
		GetDependentJobsResponse dependentJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(sourceVid, Job.FILTER_TYPE.TARGETS));
		Job sourceJob = dependentJobs.getBlockingJobs().size() > 0 ? dependentJobs.getBlockingJobs().get(0) : null;
		if(sourceJob != null && !sourceJob.getScheduleRetention()) {
			JobOptions jobOptions = sourceJob.getJobOptions();
			Map<DateTime, Savepoint> spMap = new HashMap<>();
			List<Savepoint> spList = gr.getMultipleByAttribute(Savepoint.class, Restriction.asc("created"), "backupObjectSavepointId", savepoint.getBackupObjectSavepointId());
			for(Savepoint s : spList){
				spMap.put(s.getCreated(), s);
			}
			CalculateExpiredDateRequest request = new CalculateExpiredDateRequest()
					.setSavepointMap(spMap)
					.setHasFullIncrementalSavepoint(isIncrementalWithFullBackups)
					.setDays(jobOptions.getKeepDayCount())
					.setWeeks(jobOptions.getKeepWeekCount())
					.setMonths(jobOptions.getKeepMonthCount())
					.setYears(jobOptions.getKeepYearCount());
			alerter.l7info(Options.prefixedBy(savepoint), "services.job.jo.sch.rtn.migrate.starts", request.toString());
			CalculateExpiredDateResponse response = savepointRetentionMigrateService.calculateExpirationDate(request);
			Map<DateTime, DateTime> expiredMap = response.getExpiredMap();
			for(Savepoint sp : spList) {
				if(sp.getId().equals(savepoint.getId()) && expiredMap.containsKey(sp.getCreated())){
					return expiredMap.get(sp.getCreated());
				}
			}
        }
        return null;
    }

	/**
	 * Applies only to full-plus-incremental targets, and takes entries out of the removal list in
	 * place. Walking from the last target savepoint back to the first, hasDependant records
	 * whether the newer savepoint that stays is incremental. A savepoint due for removal under
	 * such a neighbour is kept and passes on its own incremental status.
	 */
	private void filterSavepointsToRemoveAfterCopy(final List<Savepoint> savepointsToRemove, SourceObject jobObject) throws Exception {
		if(savepointsToRemove == null || savepointsToRemove.isEmpty()) {
			return;
		}
		if(!isTargetIncrementalWithFullBackup((StorageType) InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid()))) {
			return;
		}
		gr.read(() -> {
			BackupObject targetItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
			Set<DateTime> toRemoveTimestampSet = savepointsToRemove.stream().map(Savepoint::getCreated).collect(Collectors.toSet());
			List<Savepoint> targetSavepoints = targetItem.getSavepoints();
			// Example with list order oldest first, F1, I2, I3, F4, I5 and removal {F1, I2, F4}:
			// I5 stays, so hasDependant is true. F4 is kept and resets it to false, I3 sets it
			// true, I2 is kept and leaves it true, and F1 is kept, so nothing is removed. With F1,
			// I2, F3 and removal {F1, I2}, both are removed.
			int index = targetSavepoints.size() - 1;
			boolean hasDependant = false;
			for(int i = index ; i >= 0; i--) {
				Savepoint targetSavepoint = targetSavepoints.get(i);
				if(toRemoveTimestampSet.contains(targetSavepoint.getCreated())){
					if(hasDependant) {
						savepointsToRemove.removeIf(sp -> sp.getCreated().equals(targetSavepoint.getCreated()));
						hasDependant = targetSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL);
					}
				}else{
					hasDependant = targetSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL);
				}
			}
		});
	}
}
