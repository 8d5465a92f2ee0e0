/*
 * Runs the real-time replication of one job object as its own thread. It first runs the lock,
 * refresh and precondition actions, then drives a state loop from CHECK_REPLICA through
 * INITIAL_PHASE and SYNC_PHASE into REAL_TIME_REPLICATION, which repeats until a stop or a failure
 * leads through STOP_DATA_CAPTURE or FAILED to FINISH. Each state method returns the next state,
 * and the loop writes it back to the shared RunRealtimeReplicationItem. Fields carry data between
 * passes: the journal service transporter, the replication action, poll timestamps, and the last
 * seen disk list and VM config. Errors from the replication service become alarms through
 * handleError.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.ReplicationEnforcePreconditions;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr10;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr11;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr15;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr17;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr18;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr19;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr20;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr21;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr4;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr6;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr7;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr8;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn1;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobException;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.RealtimeReplicationLockReplica;
import com.company.product.services.job.run.processing.action.jobObject.RealtimeReplicationLockResources;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError30;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct30;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct32;
import com.company.product.services.job.run.processing.action.jobObject.refresh.RefreshJobObjectResources;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr3;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RunnerThreadManager;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean lookup a fresh runner. This matters because the fields hold
 * per-run state, and a Thread object can be started only once.
 */
@Component(RealtimeReplicationRunner.BEAN_NAME)
@Scope("prototype")
public class RealtimeReplicationRunner extends Thread {

	/**
	 * Used as the component name, so the bean factory can hand out runners under this name.
	 */
	public static final String BEAN_NAME = "RealtimeReplicationRunner";
	@Autowired
	private GenericResolver gr;
	@Autowired
	private BeanFactory beanFactory;
	/**
	 * The job-scoped alerter that receives all logs and alarms.
	 * prepareRealtimeObjectActionResponse sets its job info and log prefix, and run clears both in
	 * its outer finally block.
	 */
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;
	@Autowired
	private EventRenderingService eventRenderingService;
	@Autowired
	private RunAsService runAsService;
	@Autowired
	private RealtimeReplicationJobService realtimeReplicationJobService;
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;
	/**
	 * The four job-object actions below are run before or during the loop. run sets each one's
	 * activity type to real-time replication before any of them is used.
	 */
	@Autowired
	RealtimeReplicationLockResources realtimeReplicationLockResources;
	@Autowired
	ReplicationEnforcePreconditions replicationEnforcePreconditions;
	@Autowired
	RefreshJobObjectResources refreshJobObjectResources;
	@Autowired
	RealtimeReplicationLockReplica realtimeReplicationLockReplica;

	@Autowired
	private PluginService pluginService;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	@Autowired
	private JobExecutionStepService jobExecutionStepService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	/**
	 * Supplies the request, step metadata, thread manager and shared state. It must be set through
	 * the setter before the thread starts, because run reads it on its first line.
	 */
	private RunRealtimeReplicationItem runRealtimeReplicationItem;

	private RunJobObjectActionRequest runJobObjectActionRequest;
	private JobObjectRunContext jobObjectRunContext;

	/**
	 * The phase this runner last entered. It is set by checkReplica, runInitialPhase, runSyncPhase
	 * and realtimeReplication.
	 */
	private RunRealtimeReplicationItem.STATE currentState;
	/**
	 * Resolved lazily by several methods, each only while it is still null. It is replaced by the
	 * target transporter after a successful initial phase. While it is null, stopJob finishes
	 * without stopping data capture.
	 */
	private TransporterHost journalServiceTransporter;
	/**
	 * Makes sure the WAITING_FOR_RETRY warning is raised at most once for this runner.
	 */
	private boolean isWarningIoFilterConnectToJournalService = false;
	/**
	 * All intervals are in milliseconds. Each real-time pass sleeps 5 s, so the 30 s checks run on
	 * roughly every sixth pass and the 15 min check on roughly every 180th pass.
	 */
	private static final long CHECK_STATE_INTERVAL = 5 * 1000;
	private static final long GET_SESSION_STATUS_INTERVAL = 30 * 1000;
	private static final long CHECK_VM_CONFIG_INTERVAL = 15 * 60 * 1000;
	private static final long GET_JOURNAL_SIZE_INTERVAL = 30 * 1000;

	/**
	 * These timestamps stay null until their first check. That makes the first real-time pass run
	 * all three checks at once.
	 */
	private Long previousCheckVmConfigTime;
	private Long previousGetSessionStatusTime;
	private Long previousGetJournalSizeTime;
	/**
	 * Disk list of the source VM, recorded at start and refreshed at each config check. A longer
	 * new list raises the added-disk warning.
	 */
	private List<VirtualDisk> previousVirtualDisks;
	/**
	 * The config last sent through setConfig. It is resent only when the freshly encoded config
	 * differs.
	 */
	private String previousEncodedVmConfig;
	/**
	 * Created by the initial phase and reused by the sync phase. run's finally block cleans it up
	 * when it exists.
	 */
	private ReplicationAction replicationAction = null;

	@Override
	public void run() {
		// Fetched before the try block so the finally block can deregister this runner even when
		// setup throws.
		RunnerThreadManager runnerThreadManager = runRealtimeReplicationItem.getRunnerThreadManager();

		try {
			// The activity type is set before any action runs, so the events these actions raise
			// are tagged as real-time replication.
			realtimeReplicationLockResources.setActivityType(EventConstants.ACTIVITY.REAL_TIME_REPLICATION);
			realtimeReplicationLockReplica.setActivityType(EventConstants.ACTIVITY.REAL_TIME_REPLICATION);
			replicationEnforcePreconditions.setActivityType(EventConstants.ACTIVITY.REAL_TIME_REPLICATION);
			refreshJobObjectResources.setActivityType(EventConstants.ACTIVITY.REAL_TIME_REPLICATION);
			runJobObjectActionRequest = runRealtimeReplicationItem.getRunJobObjectActionRequest();
			final BasicAccountInfo accountInfo = runJobObjectActionRequest.getContext().getParentContext()
					.getAccountInfo();
			ExecutionStepMetadata stepMetadata = runRealtimeReplicationItem.getExecutionStepMetadata();
			jobObjectRunContext = runJobObjectActionRequest.getContext();
			Long jobExecutionId = jobObjectRunContext.getParentContext().getJobExecutionId();
			// An AtomicBoolean so the lambda can set and read it. It becomes true when the source
			// object has no target VM yet, and then the replica is locked before the sync phase.
			AtomicBoolean isReplicateVMLocked = new AtomicBoolean(false);
			// The whole run executes under the account info of the parent job context.
			runAsService.runAsNoException(() -> {

				try {

					SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

					if (sourceObject.getTargetVid() == null || sourceObject.getTargetVid().isEmpty()) {
						isReplicateVMLocked.set(true);
					}
					// Three pre-run actions run in a fixed order: lock resources, refresh the job
					// object, enforce preconditions. The first FAILED result clears the custom
					// state, marks the step FAILED and returns before the loop. The finally
					// cleanup still runs.
					RunJobObjectActionResponse resultCheckedBeforeRunRealtime = realtimeReplicationLockResources
							.runLocking(runJobObjectActionRequest);
					if (resultCheckedBeforeRunRealtime.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED) {
						updateCustomState();
						return;
					}

					resultCheckedBeforeRunRealtime = refreshJobObjectResources.run(runJobObjectActionRequest);
					if (resultCheckedBeforeRunRealtime.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED) {
						updateCustomState();
						return;
					}
					resultCheckedBeforeRunRealtime = replicationEnforcePreconditions.run(runJobObjectActionRequest);
					if (resultCheckedBeforeRunRealtime.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED) {
						updateCustomState();
						return;
					}

					// Sets the alerter's job info and log prefix, and records the starting disk
					// list for later comparison.
					prepareRealtimeObjectActionResponse(stepMetadata, jobExecutionId);
					// A fresh run starts at CHECK_REPLICA. An item already in
					// REAL_TIME_REPLICATION resumes there directly. The transporter is fetched at
					// this point because the initial phase, which would otherwise set it, is
					// skipped.
					RunRealtimeReplicationItem.STATE localState = RunRealtimeReplicationItem.STATE.CHECK_REPLICA;

					if (runRealtimeReplicationItem
							.getState() == RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION) {
						localState = RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION;
						journalServiceTransporter = realtimeReplicationJobService
								.getJournalServiceTransporter(runJobObjectActionRequest);
					}

					// Checks only while the transporter is still null. In the resume case above
					// the transporter is already set, so the hot-add check is skipped. If the
					// check fails, the state becomes FAILED and the loop goes straight to stopJob.
					localState = canUseHotAddForTarget(sourceObject, localState);

					// Without the IO filter on the source host, an RTR3 alarm is raised and the
					// first pass runs the FAILED branch.
					boolean hasProductIoFilterInstalled = realtimeReplicationJobService
							.hasProductIoFilterInstalled(sourceObject);
					if (!hasProductIoFilterInstalled) {
						VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
						alerter.l7error("vmware.event.real.time.replication.rtr3.io.filter.inaccessible.text",
								sourceItem.getHost().getName());
						BasicEvent event = new EventRtr3(sourceItem.getHost().getName());
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
						localState = RunRealtimeReplicationItem.STATE.FAILED;
					}

					// Each pass handles one state and takes the returned state as the next one,
					// until FINISH. A stop request overrides whatever state is pending, including
					// FAILED, with STOP_DATA_CAPTURE at the top of the pass.
					do {
						if (jobObjectRunContext.isStopped()) {
							localState = RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
						}
						// Keeps the state this pass started in, so the catch block can tell
						// whether the throw came from a terminal handler.
						RunRealtimeReplicationItem.STATE passState = localState;
						try {
							switch (localState) {
							case CHECK_REPLICA:
								// A null result means the journal service and the IO filter daemon
								// both answered. Only then does checkReplica choose between
								// INITIAL_PHASE, FAILED and STOP_DATA_CAPTURE.
								localState = checkJournalServiceAndIoFilterDaemon(runJobObjectActionRequest);
								if (localState == null)
									localState = checkReplica(runJobObjectActionRequest);
								break;
							case INITIAL_PHASE:
								// Clears any session ID left from an earlier run before a new
								// initial replication starts.
								cleanupPreviousRunState();
								localState = runInitialPhase(runJobObjectActionRequest);
								break;
							case SYNC_PHASE:
								// The replica is locked here only when it did not exist at start,
								// since the initial phase has just created it. A failed lock skips
								// the sync phase and goes to FAILED.
								if (isReplicateVMLocked.get()) {
									RunJobObjectActionResponse resultCheckedBeforeRunRealTime = realtimeReplicationLockReplica
											.runLocking(runJobObjectActionRequest);
									if (resultCheckedBeforeRunRealTime
											.getResult() == JobObjectRunStrategy.ACTION_RESULT.FAILED) {
										localState = RunRealtimeReplicationItem.STATE.FAILED;
										break;
									}
								}
								// A side thread polls session status while runSyncPhase blocks. It
								// is told to stop, given up to 30 s to end, and then interrupted.
								// Its last response is inspected afterwards.
								CheckStatusThread checkStatusThread = new CheckStatusThread(runJobObjectActionRequest,
										runAsService, realtimeReplicationJobService, accountInfo, gr);
								checkStatusThread.start();
								try {
									localState = runSyncPhase(runJobObjectActionRequest);
								} finally {
									checkStatusThread.setStopped();
									checkStatusThread.join(GET_SESSION_STATUS_INTERVAL);
									Utils.interruptPeacefully(checkStatusThread);
								}
								GetSessionStatusResponse getSessionStatusResponse = checkStatusThread.getResponse();
								// A status error only replaces the sync result when sync itself
								// did not fail. A null result from handleError, as for
								// WAITING_FOR_RETRY, keeps the sync result.
								if (getSessionStatusResponse != null && !getSessionStatusResponse.isSuccessful()
										&& localState != RunRealtimeReplicationItem.STATE.FAILED) {
									RunRealtimeReplicationItem.STATE tempLocalState = handleError(
											getSessionStatusResponse.getError(),
											getSessionStatusResponse.getErrorMessage(), false);
									if (tempLocalState != null) {
										localState = tempLocalState;
									}
								}
								// After a failed sync, the journal extent of the job object is
								// deleted. A failure during deletion is only logged as a warning,
								// so the loop still moves on to FAILED handling.
								if (localState == RunRealtimeReplicationItem.STATE.FAILED) {
									try {
										JobObject finalJobObject = gr.get(JobObject.class,
												runJobObjectActionRequest.getContext().getSourceObject().getId());
										realtimeReplicationJobService.deleteJournalExtent(finalJobObject,
												journalServiceTransporter, false, null);
									} catch (Exception e) {
										alerter.warn(e.getMessage());
									}
								}
								break;
							case REAL_TIME_REPLICATION:
								localState = realtimeReplication(runJobObjectActionRequest);
								break;
							case STOP_DATA_CAPTURE:
								// If stopping fails, the step is marked FAILED and the loop is
								// forced to FINISH. Otherwise the step is marked STOPPED, and the
								// state returned by the service drives the next pass.
								localState = stopJob(runJobObjectActionRequest);
								if (localState == RunRealtimeReplicationItem.STATE.FAILED) {
									updateJobExecutionStepState(JobExecutionStep.STATE.FAILED);
									localState = RunRealtimeReplicationItem.STATE.FINISH;
								} else {
									updateJobExecutionStepState(JobExecutionStep.STATE.STOPPED);
								}
								break;
							case FAILED:
								// A FAILED result from stopJob is turned into FINISH so this
								// branch does not repeat forever. The step is marked FAILED on
								// every pass through here.
								localState = stopJob(runJobObjectActionRequest);
								if (localState == RunRealtimeReplicationItem.STATE.FAILED) {
									localState = RunRealtimeReplicationItem.STATE.FINISH;
								}
								updateJobExecutionStepState(JobExecutionStep.STATE.FAILED);
								break;
							}
							// Publishes the state after each pass that did not throw, so holders
							// of the item see the progress.
							runRealtimeReplicationItem.setState(localState);
						} catch (Throwable t) {
							if (passState == RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE) {
								throw t;
							}
							if (passState == RunRealtimeReplicationItem.STATE.FAILED) {
								throw t;
							}
							localState = RunRealtimeReplicationItem.STATE.FAILED;
						}
					} while (localState != RunRealtimeReplicationItem.STATE.FINISH);
				} finally {
					// Runs on every exit from the lambda, including the early returns after a
					// failed pre-run action. The replication action is cleaned up first, then both
					// lock actions.
					if (replicationAction != null) {
						replicationAction.cleanup();
					}
					realtimeReplicationLockResources.runCleanupAfterMainRun(runJobObjectActionRequest);
					realtimeReplicationLockReplica.runCleanupAfterMainRun(runJobObjectActionRequest);
				}

			}, accountInfo);
		} catch (Throwable t) {
			// The finally block deregisters the runner and clears the alerter's prefix and job
			// info, whether the run ended normally or by a throw.
			alerter.error(t);
		} finally {
			runnerThreadManager.removeRunner();
			alerter.resetLogPrefix();
			alerter.setJobInfo(null);
		}

	}

	/**
	 * Resolves the journal service transporter when it is unset and asks the service whether it
	 * can hot-add disks for the target. If it cannot, an RTR20 alarm is raised and FAILED is
	 * returned. Otherwise the given state is returned unchanged, and it is also returned unchanged
	 * when the transporter was already known.
	 */
	private RunRealtimeReplicationItem.STATE canUseHotAddForTarget(SourceObject sourceObject,
			RunRealtimeReplicationItem.STATE localState) throws Exception {
		if (journalServiceTransporter == null) {
			journalServiceTransporter = realtimeReplicationJobService
					.getJournalServiceTransporter(runJobObjectActionRequest);
			boolean canUseHotAddForTarget = realtimeReplicationJobService.canUseHotAddForTarget(journalServiceTransporter,
					sourceObject);
			if (!canUseHotAddForTarget) {
				SourceObjectInfo sourceObjectInfo = runJobObjectActionRequest.getContext().getSrcInfo();
				BasicEvent event = new EventRtr20(sourceObjectInfo.getName(), journalServiceTransporter);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
				localState = RunRealtimeReplicationItem.STATE.FAILED;
			}
		}
		return localState;
	}

	/**
	 * Tags the alerter with this job and execution, logs the start, and records the source VM's
	 * disks in previousVirtualDisks. Errors are only logged. previousVirtualDisks then stays null,
	 * so the first config check raises no added-disk warning.
	 */
	private void prepareRealtimeObjectActionResponse(ExecutionStepMetadata stepMetadata, Long jobExecutionId) {

		final Job job = gr.reattach(jobObjectRunContext.getJob());
		Long jobId = job.getId();
		alerter.setJobInfo(EventJobInfo.create(jobId, jobExecutionId));
		alerter.setLogPrefix(Options.prefixedBy(job, stepMetadata.getSrcInfo()));
		alerter.l7info("services.jobrunner.job.action.jo.starting");
		try {
			JobObject finalJobObject = gr.get(JobObject.class,
					runJobObjectActionRequest.getContext().getSourceObject().getId());
			// The source VM is loaded and its disks reattached inside the closure passed to
			// gr.readAndReturn, and the disk list comes back as its result.
			previousVirtualDisks = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@SuppressWarnings("unchecked")
				@Override
				public <T> T execute() {
					VirtualMachine sourceItem = InventoryUtils.getExisting(gr, finalJobObject.getSourceVid());
					return (T) gr.reattach(sourceItem.getVirtualDisks());
				}
			});
		} catch (Exception e) {
			alerter.error(e.getMessage());
		}
	}

	/**
	 * Called when a pre-run action fails. It clears the job object's custom state, when the job
	 * object is found, and marks the execution step FAILED.
	 */
	private void updateCustomState() {
		JobObject jobObject = gr.get(JobObject.class,
				runJobObjectActionRequest.getContext().getSourceObject().getId());
		if (jobObject != null) {
			jobObject.setCustomState(null);
			gr.save(jobObject);
		}
		updateJobExecutionStepState(JobExecutionStep.STATE.FAILED);
	}

	// Clears the session state left over from a previous run
	private void cleanupPreviousRunState() {
		JobObject jobObject = gr.get(JobObject.class,
				runJobObjectActionRequest.getContext().getSourceObject().getId());

		// Only acts when a session ID is left over. It then also resets the RPO to NO_DATA and
		// clears the custom state.
		if (jobObject != null && jobObject.getRealtimeSessionId() != null) {
			alerter.l7warn("service.realtime.replication.initial.phase.has.previous.run.state");
			jobObject.setRealtimeSessionId(null).setRpo(CommonConstants.NO_DATA).setCustomState(null);
			gr.save(jobObject);
		}
	}

	/**
	 * Loads the step named in the item's metadata and reports the given state for it through the
	 * step service.
	 */
	private void updateJobExecutionStepState(JobExecutionStep.STATE state) {
		ExecutionStepMetadata stepMetadata = runRealtimeReplicationItem.getExecutionStepMetadata();
		JobExecutionStep jobExecutionStep = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
		ReportStepProgressRequest requestReportStepProgress = new ReportStepProgressRequest()
				.setJobExecutionStep(jobExecutionStep).setState(state);
		jobExecutionStepService.reportStepProgress(requestReportStepProgress);
	}

	/**
	 * Raises the alarm that matches an API error and returns the next state. Every case returns
	 * FAILED except WAITING_FOR_RETRY, which returns null so the caller keeps its current state. A
	 * null error raises the generic EventError18 carrying the message. isJournalService chooses
	 * between RTR14 and RTR13 for the connection errors.
	 */
	private RunRealtimeReplicationItem.STATE handleError(Constants.ERROR apiError, String errorMessage,
			boolean isJournalService) {

		SourceObjectInfo sourceObjectInfo = runJobObjectActionRequest.getContext().getSrcInfo();
		SourceObject sourceObject = gr.reattach(runJobObjectActionRequest.getContext().getSourceObject());
		// The source item is cast to VirtualMachine below. The descriptor is built up front
		// because several alarms need it.
		Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
		VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
		JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
				((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());

		RunRealtimeReplicationItem.STATE localState;
		if (apiError != null) {
			switch (apiError) {
			case JOURNAL_SIZE_LIMIT_REACHED:
				alerter.l7error("vmware.event.real.time.replication.rtr8.exceeded.journal.size.limit.text",
						sourceObjectInfo.getName());
				BasicEvent event = new EventRtr8(sourceObjectInfo.getName());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
				break;
			case LOST_CONNECTION:
				alerter.l7error("vmware.event.real.time.replication.rtr14.journal.service.stop.text",
						sourceObjectInfo.getName());
				BasicEvent event12 = new EventRtr14(sourceObjectInfo.getName());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event12);
				break;
			case CANNOT_OPEN_JOURNAL_DISKS:
			case CANNOT_MANIPULATE_JOURNAL_DISKS:
				alerter.l7error("vmware.event.real.time.replication.rtr11.journal.can.not.read.write.text",
						sourceObjectInfo.getName());
				BasicEvent event3 = new EventRtr11(sourceObjectInfo.getName());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event3);
				break;
			case CONNECTION_TIMEOUT:
			case CONNECTION_REFUSED:
			case CONNECTION_ERROR:
			case DETACHED_IOFILTER_POLICY:
			case NO_RESPONSE:
				// These connection-type errors log the error code first, then raise a
				// journal-service alarm or a source-IO-filter alarm depending on the flag.
				alerter.error(Lang.get("service.realtime.replication.no.response") + " - " + apiError.getCode());
				if (isJournalService) {
					alerter.l7error("vmware.event.real.time.replication.rtr14.journal.service.stop.text");
					BasicEvent event1 = new EventRtr14(sourceObjectInfo.getName());
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event1);
				} else {
					alerter.l7error("vmware.event.real.time.replication.rtr13.source.iofilter.service.stop.text");
					BasicEvent event1 = new EventRtr13(sourceObjectInfo.getName());
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event1);
				}
				break;
			case UNKNOWN_SESSION_ID:
				alerter.l7error("vmware.event.real.time.replication.rtr15.unknown.session.id.text");
				BasicEvent event2 = new EventRtr15(sourceObjectInfo.getName());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event2);
				break;
			case NO_MOR_ID_ON_HOST:
				alerter.l7error("notification.error30.text", replicaVm.getName());
				BasicEvent event4 = new EventError30(runJobObjectActionRequest.getContext().getJob(), sourceItem, replicaVm, jobTypeDescriptor);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event4);
				break;
			case SOURCE_CACHE_EXCEEDS_LIMIT:
				BasicEvent event5 = new EventRtr10(sourceObjectInfo.getName(), ((VirtualMachine) sourceItem).getHost().getHostname());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event5);
				break;
			case TIME_SOURCE_BEHINDS_TARGET:
				BasicEvent event6 = new EventRtr17(sourceObjectInfo.getName());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event6);
				break;
			case DATASTORE_REPLICA_VM_EXCEEDS_LIMIT:
				Storage storage = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
				BasicEvent event7 = new EventRtr7(sourceObjectInfo.getName(), storage.getName());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event7);
				break;
			case DATA_STORED_EXCEEDS_LIMIT:
				// "N/A" stays the name when the datastore lookup throws, so the alarm is still
				// raised.
				String datastoreName = "N/A";
				try {
					Datastore datastore = gr.readAndReturn(new ExecuteAndReturnClosure() {
						@SuppressWarnings("unchecked")
						@Override
						public <T> T execute() {
							VirtualMachine virtualMachineSource = InventoryUtils.getExisting(gr,
									sourceObject.getSourceVid());
							return (T) gr.reattach(virtualMachineSource.getConfigLocation());
						}
					});
					datastoreName = datastore.getName();
				} catch (Exception e) {
					e.printStackTrace();
				}
				BasicEvent event8 = new EventRtr7(sourceObjectInfo.getName(), datastoreName);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event8);
				break;
			case WAITING_FOR_RETRY:
				// The first two setting values are parsed as the retry count and the interval in
				// minutes. If the lookup throws SettingServiceException, both stay 0 and the
				// warning still carries those zeros.
				if (!isWarningIoFilterConnectToJournalService) {
					int maxRetryCount = 0;
					int retryIntervalMinutes = 0;
					try {
						List<String> settings = settingsService.getValues("system.job.run.retry.count",
								"system.job.run.retry.interval", "system.job.run.lock.source.vm",
								"system.job.run.retry.critical.errors");
						maxRetryCount = Integer.parseInt(settings.get(0));
						retryIntervalMinutes = Integer.parseInt(settings.get(1));
					} catch (SettingServiceException e) {
						e.printStackTrace();
					}
					BasicEvent event9 = new EventRtrn1(sourceObjectInfo.getName(), maxRetryCount, retryIntervalMinutes);
					alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event9);
					isWarningIoFilterConnectToJournalService = true;
				}
				// Returning null makes realtimeReplication carry on with its pass, and the sync
				// branch keep its result.
				return null;
			case API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED:
				BasicEvent event10 = new EventRtr21(runJobObjectActionRequest.getContext().getJob(), sourceObjectInfo.getName(), journalServiceTransporter);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event10);
				break;
			default:
				String reason = errorMessage;
				BasicEvent event11 = new EventError18(runJobObjectActionRequest.getContext().getJob(), sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event11);
				break;
			}
			// Every case that breaks out of the switch ends in FAILED.
			localState = RunRealtimeReplicationItem.STATE.FAILED;
		} else {
			String reason = errorMessage;
			BasicEvent event11 = new EventError18(runJobObjectActionRequest.getContext().getJob(), sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event11);
			localState = RunRealtimeReplicationItem.STATE.FAILED;
		}
		return localState;
	}

	/**
	 * Returns null when all checks pass, otherwise FAILED after raising an alarm. The order is:
	 * transporter present, ping the journal service on the transporter host, ping the IO filter
	 * daemon on the host from getIoFilterHost, reset the RPO and save the replica reference point,
	 * then check the source VM's support flag.
	 */
	private RunRealtimeReplicationItem.STATE checkJournalServiceAndIoFilterDaemon(RunJobObjectActionRequest request) {
		if (journalServiceTransporter == null) {
			journalServiceTransporter = realtimeReplicationJobService
					.getJournalServiceTransporter(runJobObjectActionRequest);
		}
		if (journalServiceTransporter == null) {
			alerter.l7error("notification.joex18.text");
			BasicEvent event = new NoTransportersAvailableAlarm(request.getContext().getJob(), null, null);
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			return RunRealtimeReplicationItem.STATE.FAILED;
		}

		JobObjectRunContext context = request.getContext();
		SourceObject sourceObject = gr.reattach(context.getSourceObject());
		try {
			PingRequest pingRequest = new PingRequest();
			PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
			// The plugin log service wraps this alerter for both of its arguments, so plugin
			// output lands in the job log.
			VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE,
					pluginLogService);

			GetRealtimeReplicationServiceRequest getJournalServiceRequest = new GetRealtimeReplicationServiceRequest(
					journalServiceTransporter.getHost(), 33089, null);

			RealtimeReplicationService realtimeJournalService = plugin
					.getRealtimeReplicationService(getJournalServiceRequest);
			PingResponse pingJournalServiceResponse = (PingResponse) realtimeJournalService.sendRequest(pingRequest);
			// If we cannot connect to Journal Service then fail
			if (!pingJournalServiceResponse.isSuccessful()) {
				alerter.l7error("vmware.event.real.time.replication.rtr19.journal.service.not.established.text");
				SourceObjectInfo sourceObjectInfo = runJobObjectActionRequest.getContext().getSrcInfo();
				BasicEvent event = new EventRtr19(sourceObjectInfo.getName());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
				return RunRealtimeReplicationItem.STATE.FAILED;
			}
			VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			String ioFilterHost = realtimeReplicationJobService.getIoFilterHost(sourceVm);
			alerter.l7info("service.realtime.replication.check.iofilter", ioFilterHost);
			GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(
					ioFilterHost, 33088, null);
			RealtimeReplicationService realtimeIoFilterDaemonService = plugin
					.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);
			PingResponse pingIoFilterDaemonResponse = (PingResponse) realtimeIoFilterDaemonService
					.sendRequest(pingRequest);

			SourceObjectInfo sourceObjectInfo = runJobObjectActionRequest.getContext().getSrcInfo();

			if (!pingIoFilterDaemonResponse.isSuccessful()) {
				alerter.l7error("vmware.event.real.time.replication.rtr18.io.filter.not.established.text");
				BasicEvent event = new EventRtr18(sourceObjectInfo.getName());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
				return RunRealtimeReplicationItem.STATE.FAILED;
			}

			// Reset RPO and save the reference point of the replica
			try {
				JobObject jobObject = gr.reattach((JobObject) runJobObjectActionRequest.getContext().getSourceObject());
				jobObject.setRpo(CommonConstants.NO_DATA);
				gr.save(jobObject);

				if (jobObject.getTargetVid() != null) {
					realtimeReplicationJobService.handleSaveReferencePoint(jobObject.getTargetVid(),
							journalServiceTransporter.getHost());
				}
			} catch (Throwable t) {
				alerter.error(t);
			}

			// Null, the success value, is returned only when the source VM is flagged as
			// supporting real-time replication. Otherwise an RTR13 alarm is raised.
			if(sourceVm.getRealtimeReplicationSupported()) {
				return null;
			}

			BasicEvent event = new EventRtr13(sourceObjectInfo.getName());
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			return RunRealtimeReplicationItem.STATE.FAILED;
		} catch (Exception e) {
			alerter.error(e);
			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
					((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());
			BasicEvent event = new EventError18(runJobObjectActionRequest.getContext().getJob(), sourceItem, e.getMessage(), Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			return RunRealtimeReplicationItem.STATE.FAILED;
		}

	}

	/**
	 * Decides the state after CHECK_REPLICA. The one-element array lets the lambda set the result,
	 * which defaults to INITIAL_PHASE. With no target VM it stays INITIAL_PHASE. A replica in
	 * failover raises SR3 and a powered-on replica raises ICT32, and both give FAILED. Otherwise
	 * the replica snapshots are tidied. A stop request overrides the result, and any throw gives
	 * FAILED.
	 */
	private RunRealtimeReplicationItem.STATE checkReplica(final RunJobObjectActionRequest request) {
		try {
			currentState = RunRealtimeReplicationItem.STATE.CHECK_REPLICA;
			BasicAccountInfo basicAccountInfo = jobObjectRunContext.getParentContext().getAccountInfo();
			RunRealtimeReplicationItem.STATE[] state = new RunRealtimeReplicationItem.STATE[1];
			state[0] = RunRealtimeReplicationItem.STATE.INITIAL_PHASE;
			runAsService.runAs(() -> {
				JobObjectRunContext context = request.getContext();
				SourceObject sourceObject = gr.reattach(context.getSourceObject());
				Job job = gr.reattach(request.getContext().getJob());
				if (sourceObject.getTargetVid() == null || sourceObject.getTargetVid().isEmpty()) {
					return;
				}
				VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
				if (replicaVm
						.getReplicationState() == com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER) {
					Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
					JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
							((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());
					BasicEvent event = new AlarmSr3(job, sourceItem, replicaVm, jobTypeDescriptor.getSourceObject(false));
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					state[0] = RunRealtimeReplicationItem.STATE.FAILED;
					return;
				}

				if (!virtualMachineService.isPoweredOff(replicaVm)) {
					Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
					JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
							((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());
					BasicEvent event = new EventIct32(job, sourceItem, replicaVm.getName(), jobTypeDescriptor);
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					state[0] = RunRealtimeReplicationItem.STATE.FAILED;
					return;
				}

				handleReplicaSnapshots((JobObject) sourceObject, replicaVm);
			}, basicAccountInfo);
			if (request.getContext().isStopped()) {
				return RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
			}
			return state[0];
		} catch (Throwable t) {
			alerter.error(t);

			return RunRealtimeReplicationItem.STATE.FAILED;
		}

	}

	/**
	 * Reads the journal extents of the replica from the journal service host and removes snapshots
	 * not backed by them. A failure with no error code, or with NO_JOURNAL_DISKS, removes
	 * snapshots with a null list instead. Any other error throws, which checkReplica turns into
	 * FAILED. Finally the oldest journal extent is trimmed if the service finds it needed. Without
	 * a transporter, the method only logs and returns.
	 */
	private void handleReplicaSnapshots(JobObject sourceObject, VirtualMachine replicaVm) throws Exception {
		if (this.journalServiceTransporter == null) {
			this.journalServiceTransporter = realtimeReplicationJobService
					.getJournalServiceTransporter(runJobObjectActionRequest);
		}
		if (this.journalServiceTransporter == null) {
			alerter.l7error("service.realtime.replication.selected.transporter.not.found");
			return;
		}
		GetJournalExtentsResponse journalExtents = realtimeReplicationJobService
				.getJournalExtents(replicaVm, this.journalServiceTransporter.getHost());
		if (journalExtents.isSuccessful()) {
			realtimeReplicationJobService.removeRedundantSnapshots(replicaVm, journalExtents.getJournalExtentList());
		} else {
			if (journalExtents.getError() != null
					&& !journalExtents.getError().equals(Constants.ERROR.NO_JOURNAL_DISKS)) {
				throw new RealtimeReplicationJobException(journalExtents, journalExtents.getErrorMessage());
			}
			realtimeReplicationJobService.removeRedundantSnapshots(replicaVm, null);
		}

		realtimeReplicationJobService.checkAndRemoveOldestJournalExtentIfNeeded(sourceObject, replicaVm,
				journalServiceTransporter);
	}

	/**
	 * Gets a ReplicationAction from the bean factory and runs it with the flag set to false. On
	 * OK, the target transporter it reports becomes the journal service transporter and SYNC_PHASE
	 * follows. An unknown result throws, which the loop turns into FAILED.
	 */
	private RunRealtimeReplicationItem.STATE runInitialPhase(RunJobObjectActionRequest request) {
		currentState = RunRealtimeReplicationItem.STATE.INITIAL_PHASE;

		if (request.getContext().isStopped()) {
			return RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
		}

		replicationAction = (ReplicationAction) beanFactory.getBean("ReplicationAction");

		ReplicationAction.ReplicationResponse replicationResponse = replicationAction
				.run(new ReplicationAction.ReplicationRequest(request, false));
		RunJobObjectActionResponse response = replicationResponse.getRunJobObjectActionResponse();
		switch (response.getResult()) {
		case OK:
			journalServiceTransporter = replicationResponse.getTargetTransporter();
			return RunRealtimeReplicationItem.STATE.SYNC_PHASE;
		case STOPPED:
		case SKIPPED:
		case SKIP_RUN:
			alerter.l7error("service.realtime.replication.initial.phase.stopped");
			return RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
		case FAILED:
			alerter.l7error("service.realtime.replication.initial.phase.failed");
			return RunRealtimeReplicationItem.STATE.FAILED;
		default:
			throw new FeatureNotSupportedException("Unknown run job object action response");
		}
	}

	/**
	 * Needs the action created by the initial phase. The IllegalStateException is caught by the
	 * loop and leads to FAILED. The source VM is refreshed, with errors only logged, and the
	 * replica's SCSI controllers are checked and set up. Then the action runs with the flag set to
	 * true.
	 */
	private RunRealtimeReplicationItem.STATE runSyncPhase(RunJobObjectActionRequest request) {
		currentState = RunRealtimeReplicationItem.STATE.SYNC_PHASE;

		if (request.getContext().isStopped()) {
			return RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
		}

		// the sync phase needs the action created by the initial phase
		if (replicationAction == null) {
			throw new IllegalStateException();
		}

		// refresh the source VM in the inventory
		try {
			SourceObject sourceObject = request.getContext().getSourceObject();
			sourceObject = gr.reattach(sourceObject);
			com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm = InventoryUtils.getExisting(gr,
					sourceObject.getSourceVid());
			hypervisorDiscoveryService.refresh(sourceVm, null);
		} catch (Exception e) {
			alerter.error(e.getMessage());
		}

		SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
		VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
		realtimeReplicationJobService.checkAndSetupReplicaVmScsiControllers(replicaVm);

		ReplicationAction.ReplicationResponse replicationResponse = replicationAction
				.run(new ReplicationAction.ReplicationRequest(request, true));
		RunJobObjectActionResponse response = replicationResponse.getRunJobObjectActionResponse();
		switch (response.getResult()) {
		case OK:
			// The session ID stored on the job object is copied onto the replica VM record before
			// moving on to REAL_TIME_REPLICATION.
			JobObject jobObject = (JobObject) sourceObject;
			String sessionId = jobObject.getRealtimeSessionId();

			replicaVm.setRealtimeSessionId(sessionId);

			gr.save(replicaVm);
			return RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION;
		case STOPPED:
		case SKIPPED:
		case SKIP_RUN:
			alerter.l7error("service.realtime.replication.sync.phase.stopped");
			return RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
		case FAILED:
			alerter.l7error("service.realtime.replication.sync.phase.failed");
			return RunRealtimeReplicationItem.STATE.FAILED;
		default:
			throw new FeatureNotSupportedException("Unknown run job object action response");
		}
	}

	/**
	 * One monitoring pass: sleep 5 s, update the RPO, and compare it with the job's retention
	 * settings. Session status and journal size are checked at most every 30 s, and VM config at
	 * most every 15 min. Any exception fails the run, and a stop request ends the pass with
	 * STOP_DATA_CAPTURE.
	 */
	private RunRealtimeReplicationItem.STATE realtimeReplication(RunJobObjectActionRequest request) {
		Utils.sleepPeacefully(CHECK_STATE_INTERVAL);
		try {
			JobObject jobObject = gr.get(JobObject.class, request.getContext().getSourceObject().getId());
			Integer rpoNew = realtimeReplicationJobService.updateCurrentRpo(jobObject,
					journalServiceTransporter.getHost());
			JobObject finalJobObject = jobObject;
			RealtimeReplicationJobRetention realtimeReplicationJobRetention = gr
					.readAndReturn(new ExecuteAndReturnClosure() {
						@SuppressWarnings("unchecked")
						@Override
						public <T> T execute() throws Exception {
							Job job = gr.reattach(finalJobObject.getJob());
							JobOptions jobOptions = gr.reattach(job.getJobOptions());

							return (T) gr.reattach(jobOptions.getRealtimeReplicationJobRetention());
						}
					});
			// Null RPO settings count as 0, so any positive rpoNew exceeds them. A MINUTE limit is
			// multiplied by 60 to match rpoNew. Example: a limit of 5 minutes becomes 300, so
			// rpoNew 301 raises RTR6 and stops data capture.
			int rpo = realtimeReplicationJobRetention.getRecoveryPointObjective() == null ? 0
					: realtimeReplicationJobRetention.getRecoveryPointObjective();
			if (rpoNew != null && realtimeReplicationJobRetention.getFailJobIfRpoExceeds()) {
				RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoLimitType = realtimeReplicationJobRetention
						.getRecoveryPointObjectiveLimitType();
				int rpoLimit = realtimeReplicationJobRetention.getRecoveryPointObjectiveLimit() == null ? 0
						: realtimeReplicationJobRetention.getRecoveryPointObjectiveLimit();

				if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoLimitType)) {
					rpoLimit = rpoLimit * 60;
				}
				if (rpoNew > rpoLimit) {

					SourceObjectInfo sourceObjectInfo = request.getContext().getSrcInfo();
					BasicEvent event = new EventRtr6(sourceObjectInfo.getName());
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					return RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
				}
			} else if (rpoNew != null) {
				RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoType = realtimeReplicationJobRetention
						.getRecoveryPointObjectiveType();
				if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoType)) {
					rpo = rpo * 60;
				}
				if (rpoNew > rpo) {
					// Don't raise the alarm again while an earlier one is not dismissed
					if (!alerter.existNotDismissed(jobObject.getJob(), EventRtr4.class)) {
						SourceObjectInfo sourceObjectInfo = request.getContext().getSrcInfo();
						BasicEvent event = new EventRtr4(sourceObjectInfo.getName());
						alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
					}
				}
			}

			// The timestamp is taken before the call, so a slow or failing status call is not
			// repeated on every 5 s pass.
			if (previousGetSessionStatusTime == null
					|| System.currentTimeMillis() - previousGetSessionStatusTime >= GET_SESSION_STATUS_INTERVAL) {
				previousGetSessionStatusTime = System.currentTimeMillis();
				VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
				GetSessionStatusResponse getSessionStatusResponse = this.realtimeReplicationJobService
						.getSessionStatus(jobObject, sourceItem,
								request.getJobObjectRunListener().getProgressListener());
				if (!getSessionStatusResponse.isSuccessful()) {
					RunRealtimeReplicationItem.STATE resultState = handleError(getSessionStatusResponse.getError(),
							getSessionStatusResponse.getErrorMessage(), false);
					if (resultState != null) {
						return resultState;
					}
				}
			}

			// Every 15 min the source VM is refreshed and re-read. An increase in disk count
			// raises ICT30, while a decrease raises nothing. The config is pushed only when it
			// changed, the target is refreshed, and an abnormal VM status fails the run.
			if (previousCheckVmConfigTime == null
					|| System.currentTimeMillis() - previousCheckVmConfigTime >= CHECK_VM_CONFIG_INTERVAL) {
				previousCheckVmConfigTime = System.currentTimeMillis();
				VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

				hypervisorDiscoveryService.refresh(sourceItem, request.getJobObjectRunListener().getProgressListener());
				sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
				VirtualMachine finalSourceItem = sourceItem;
				List<VirtualDisk> newVirtualDisks = gr.readAndReturn(new ExecuteAndReturnClosure() {
					@SuppressWarnings("unchecked")
					@Override
					public <T> T execute() {
						VirtualMachine sourceVM = gr.reattach(finalSourceItem);
						List<VirtualDisk> virtualDisks = gr.reattach(sourceVM.getVirtualDisks());
						return (T) virtualDisks;
					}
				});
				if (previousVirtualDisks != null && previousVirtualDisks.size() < newVirtualDisks.size()) {
					BasicEvent event = new EventIct30(request.getContext().getJob(), sourceItem);
					alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
				}
				previousVirtualDisks = newVirtualDisks;
				String newEncodedVmConfig = realtimeReplicationJobService.getEncodedVmConfig(finalSourceItem);
				// On the first check previousEncodedVmConfig is null, so the config is sent even
				// when it matches.
				if (previousEncodedVmConfig != null && newEncodedVmConfig.equals(this.previousEncodedVmConfig)) {
					alerter.info("Called set_config nothing changed.");
				} else {
					realtimeReplicationJobService.setConfig(jobObject, journalServiceTransporter, newEncodedVmConfig);
					previousEncodedVmConfig = newEncodedVmConfig;
				}

				VirtualMachine targetVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());

				hypervisorDiscoveryService.refresh(targetVm, request.getJobObjectRunListener().getProgressListener());

				boolean statusNormal = realtimeReplicationJobService.checkStatusSourceVmAndReplicaVm(jobObject);
				if (!statusNormal) {
					return RunRealtimeReplicationItem.STATE.FAILED;
				}
			}
			//Update Journal size in JobObject
			if (previousGetJournalSizeTime == null
					|| System.currentTimeMillis() - previousGetJournalSizeTime >= GET_JOURNAL_SIZE_INTERVAL) {
				// Errors here are handled as journal-service errors. The timestamp is set after
				// the call, but it is set on failure too.
				GetJournalSizeResponse getJournalSizeResponse = realtimeReplicationJobService.getJournalSize(jobObject,
						journalServiceTransporter);
				previousGetJournalSizeTime = System.currentTimeMillis();
				if (getJournalSizeResponse.isSuccessful()) {
					Long journalSize = getJournalSizeResponse.getJournalSize().getJournalSize();
					jobObject = gr.reattach(jobObject);
					jobObject.setJournalSize(journalSize);
					gr.save(jobObject);
				} else {
					RunRealtimeReplicationItem.STATE resultState = handleError(getJournalSizeResponse.getError(),
							getJournalSizeResponse.getErrorMessage(), true);
					if (resultState != null) {
						return resultState;
					}
				}
			}
		} catch (Exception e) {
			alerter.error(e.getMessage());
			return RunRealtimeReplicationItem.STATE.FAILED;
		}

		// Marks that a real-time pass has completed.
		if (currentState != RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION) {
			currentState = RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION;
		}

		if (request.getContext().isStopped()) {
			return RunRealtimeReplicationItem.STATE.STOP_DATA_CAPTURE;
		}

		return RunRealtimeReplicationItem.STATE.REAL_TIME_REPLICATION;
	}

	/**
	 * Stops data capture on the journal service host and returns the state chosen by the service.
	 * Without a transporter there is nothing to stop, so it returns FINISH. On a throw, a
	 * RealtimeReplicationJobException carrying an API error raises the matching journal-service
	 * alarm, and FAILED is returned.
	 */
	private RunRealtimeReplicationItem.STATE stopJob(RunJobObjectActionRequest request) {
		try {
			if (journalServiceTransporter == null) {
				alerter.l7error("service.realtime.replication.selected.transporter.not.found");
				return RunRealtimeReplicationItem.STATE.FINISH;
			}
			String journalServiceHost = journalServiceTransporter.getHost();
			return realtimeReplicationJobService.stopDataCapture(request, journalServiceHost);
		} catch (Throwable t) {
			t.printStackTrace();
			if (t instanceof RealtimeReplicationJobException) {
				RealtimeReplicationJobException ex = (RealtimeReplicationJobException) t;
				if (ex.getApiError() != null) {
					handleError(ex.getApiError(), ex.getMessage(), true);
				}
			}
			return RunRealtimeReplicationItem.STATE.FAILED;
		}

	}

	/**
	 * Stops data capture, then waits up to 30 times 30 s, 15 minutes in all, checking for a stop
	 * request before each wait. It returns FINISH if stopped, or CHECK_REPLICA so replication
	 * restarts from the replica check. Any throw also returns FINISH.
	 */
	private RunRealtimeReplicationItem.STATE handleDataChangeRateThanThroughout(RunJobObjectActionRequest request) {
		try {
			stopJob(request);
			for (int i = 0; i < 30; i++) {
				if (request.getContext().isStopped()) {
					return RunRealtimeReplicationItem.STATE.FINISH;
				}
				Thread.sleep(GET_SESSION_STATUS_INTERVAL);
			}
			return RunRealtimeReplicationItem.STATE.CHECK_REPLICA;
		} catch (Throwable t) {
			t.printStackTrace();
			return RunRealtimeReplicationItem.STATE.FINISH;
		}
	}

	/**
	 * Fluent setter. It must be called before start because run reads the item at once.
	 */
	public RealtimeReplicationRunner setRunRealtimeReplicationItem(
			RunRealtimeReplicationItem runRealtimeReplicationItem) {
		this.runRealtimeReplicationItem = runRealtimeReplicationItem;
		return this;
	}

}
