/*
 * Runs the data-copy step of a physical-machine backup for one job object. It builds a plugin
 * backup job request from the stored job, transporter, repository and machine data, sends it
 * through the data-copy call, and passes stopped or successful responses on to backup-object
 * target analysis. run drives runInternal, which builds a request via createDataCopyRequest and
 * preparePluginCall and rebuilds and resends it at most once when the first response is classed as
 * savepoint corruption or an invalid disk mapping. The bean is prototype scoped and keeps a
 * runCount that every run increments; that count feeds the number of disks chosen for later
 * requests.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobVolatileObjectListener;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so runCount and the stateful quiescing
 * wiring belong to one data-copy action and are not shared.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopyPhysical {

	public static final String BEAN_NAME = "PhysicalBackupDataCopy";

	/**
	 * Cast to QuiescingServiceImpl in preparePluginCall when an agent is present, so the injected
	 * bean must be that implementation for agent-backed runs.
	 */
	@Autowired
	private QuiescingService quiescingService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private PhysicalDiscoveryItemService physicalDiscoveryItemService;

	@Autowired
	private PhysicalMachineService physicalMachineService;

	/**
	 * Only BACKUP jobs are accepted; run checks the job against this set before any plugin work
	 * starts.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

	/**
	 * Counts run attempts on this instance. It is bumped in run's finally block, so failed and
	 * thrown runs count too, and it is passed to determineProcessedDiskCount when sizing the next
	 * request.
	 */
	private int runCount = 0;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, request.getJobObjectRunListener());
			RunJobObjectActionResponse res = createResponse(runDataCopyResponse);

			// Both finished and stopped runs go on to target analysis, with res.isStopped() passed
			// in; failed responses skip it.
			if (res.isOk() || res.isStopped()) {
				JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
				// The JobExecution is loaded by the parent context's execution id only to supply
				// the schedule name to the analysis.
				JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
		       	dataCopyProcessingService.analyzeBackupObjectTarget(
						runDataCopyResponse,
						jobObjectRunContext.getSourceObject(),
						jobObjectRunContext.getSrcInfo(),
						res.isStopped(),
						null,
						jobRunContext.getCustomKeepSavepointType(),
						jobRunContext.getCustomKeepSavepointCount(),
						jobObjectRunContext.getJobExecutionStep(),
						jobExecution.getSummary().getScheduleName(),
						getKeepImmutableSavepointCount(jobRunContext));
			}
			// Only a fully successful run reports a DIFF_TRACKING change; a stopped run is
			// analyzed but reports nothing here.
			if (res.isOk()) {
				request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
			}
			return res;
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		} finally {
			runCount++;
		}
	}

	/**
	 * Fixed weight, independent of the context, used for the main run step.
	 */
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 100;
	}

	/**
	 * Fixed, much smaller weight for the post-run step, also independent of the context.
	 */
	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 2;
	}

	/**
	 * Sends the request once and, when the response is classed as savepoint corruption or an
	 * invalid disk mapping, builds a fresh request and sends it once more. Example: first response
	 * flagged by detectBackup, so the second request re-reads getLastFailureReason, which can
	 * change disksToProcess; runCount is the same for both sends because it only changes in run's
	 * finally.
	 */
	private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext, JobObjectRunListener jobObjectRunListener) throws Exception {

		RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
		RunDataCopyResponse response = runDataCopyCall(request);
		SourceObject sourceObject = jobObjectRunContext.getSourceObject();
		SourceObjectInfo si = jobObjectRunContext.getSrcInfo();

		// The || short-circuits: detectInvalidDiskMappingError is not evaluated when detectBackup
		// already returned true.
		if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)
				|| detectInvalidDiskMappingError(jobObjectRunContext.getJob(), si, response)) {
			request = createDataCopyRequest(jobObjectRunContext, getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
			response = runDataCopyCall(request);
		}

		return response;
	}

	/**
	 * Reads its inputs from action states set by earlier steps. SelectAndLockTransportersResponse,
	 * SelectBackupModeResponse and the parent's HypervisorPluginHolder are dereferenced without
	 * null checks, so they must already be present; BandwidthAllocationState is optional and its
	 * absence means no bandwidth limit.
	 */
	private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext, ExtendedCallResult.REASON lastPluginFailureReason, JobObjectRunListener jobObjectRunListener) throws Exception {

		final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
		final HypervisorPluginHolder h = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);
		final SelectAndLockTransportersResponse tr = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
		final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
		final SourceObjectInfo s = jobObjectRunContext.getSrcInfo();
		JobService pluginJobService = h.getJobService(s.getHvType());
		final DateTime executionStartTime = jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
		// The first argument is true only when the last plugin failure was
		// GENERIC_TRANSPORTER_ERROR; together with the allocated transporter load and runCount it
		// decides how many disks this attempt processes.
		final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, tr.getAllocatedLoad(), runCount);
		final SelectBackupModeResponse fullbackupMode = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
		final BandwidthAllocationState ba = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

		// preparePluginCall runs inside the readAndReturn closure; everything it needs is captured
		// beforehand as final or effectively final locals, as the anonymous class requires.
		ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) preparePluginCall(jobObject, jobExecution, tr.getSourceTransporter(), tr.getTargetTransporter(), executionStartTime, disksToProcess, jobObjectRunListener, jobObjectRunContext, fullbackupMode.isFullBackup(), fullbackupMode.getFullBackupMode(), ba == null ? null : ba.getBandwidthLimit());
			}
		});

		// Bundles the source info, the prepared plugin request, the plugin JobService for the
		// source's hypervisor type and the run context for runDataCopyCall.
		RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().
				setSrcInfo(s).
				setPluginRequest(pluginJobRequest).
				setPluginJobService(pluginJobService).
				setContext(jobObjectRunContext);

		return runDataCopyRequest;
	}

	/**
	 * Before the parent closes the last plugin job, fills in its target backup object from the
	 * source object's target vid, when both exist. The cast relies on the last plugin job being
	 * the PhysicalBackupJob built in preparePluginCall.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		com.company.product.api.plugin.features.job.model.Job job = getLastPluginJob();

		if (job != null) {
			// The reattached source object is the one handed to super.closeLastPluginCall; with no
			// last plugin job the original object is passed unchanged.
			sourceObject = gr.reattach(sourceObject);

			if (sourceObject.getTargetVid() != null) {
				BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
				if (bo != null) {
					((PhysicalBackupJob) job).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
				}
			}
		}

		super.closeLastPluginCall(sourceObject);
	}

	/**
	 * Assembles the PhysicalBackupJob and its ExecuteJobRequest. Inputs are reattached first, and
	 * every value below is read from those reattached objects. Source machine and target storage
	 * are fetched with getExisting, while the target backup object and credential are fetched with
	 * get and handled as possibly null.
	 */
	private ExecuteJobRequest preparePluginCall(JobObject in_jobObject, JobExecution in_jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener, JobObjectRunContext jobObjectRunContext, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, @N Long bandwidthLimit) throws PhysicalDiscoveryServiceException {

		JobObject jobObject = gr.reattach(in_jobObject);
		Job job = jobObject.getJob();
		JobExecution jobExecution = gr.reattach(in_jobExecution);
		PhysicalBackupJob pluginJob = new PhysicalBackupJob();
		PhysicalMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
		PhysicalDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
		// The proxy transporter is optional: proxy and target transporter infos become null when
		// their host is absent, while the source transporter is always dereferenced and must be
		// present.
		TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, sourceDi);

		PhysicalTransporterHostInfo info = toPhysicalPluginType(sourceTransporter, sourceDi);
		TransporterHostInfo targetTransporterInfo = targetTransporter != null ? PluginDtoHelperService.toPluginType(targetTransporter) : null;
		TransporterHostInfo proxyTransporterInfo = proxyTransporter != null ? PluginDtoHelperService.toPluginType(proxyTransporter) : null;
		TransporterHostProxyInfo transporterHostProxyInfo = PhysicalUtils.toTransporterHostProxyInfo(proxyTransporter);

		BackupRepository targetStorage = InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid());
		PluginBackupRepository targetBackupRepository = PluginDtoHelperService.toPluginType(targetStorage, false);

		// Volume mapping is derived from the disk mapping, so the disk mapping has to be computed
		// first.
		Map<String, Boolean> pluginDiskMapping = dataCopyProcessingService.createDiskMapping(jobObject, sourceItem);
		Map<String, VolumeMappingInfo> pluginVolumeMapping = dataCopyProcessingService.createVolumeMapping(jobObject, sourceItem, pluginDiskMapping);
		JobOptions jobOptions = job.getJobOptions();
		JobConstants.TRANSPORTER_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORTER_MODE.class, jobOptions.getTransporterMode());
		boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
		// Network acceleration mode also depends on whether the target repository has compression
		// enabled.
		JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, targetBackupRepository.isCompressionEnabled());
		JobConstants.DIFF_TRACKING_MODE diffTrackingMode = DtoHelperService.convertTo(JobConstants.DIFF_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());
		JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
		// App-aware processing needs both a job mode other than NONE and the flag on the job
		// object. Ignoring its failures additionally needs VSS_IGNORE_ERRORS. Example: mode
		// VSS_IGNORE_ERRORS with the object flag off gives false for both.
		boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
		boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
		Credential credential = (jobObject.getCredentialVid() == null) ? null : InventoryUtils.get(gr, jobObject.getCredentialVid());
		// The job start is moved into the job's resolved timezone. The same value feeds the start
		// date, the formatted start date and the savepoint metadata request.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		// Null on a target with no backup object yet; the builder then sets a null target object
		// and a null last savepoint uuid.
		BackupObject targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

		// Read from settings on every call, falling back to 1024 when the key has no value, and
		// sent to the plugin as the snapshot size.
		Integer lvmSnapshotAllocationSize = settingsService.getIntegerValue(
				"system.job.run.physical.lvm.snapshot.allocation.size",
				Integer.valueOf(1024));

		Integer blockSize = dataCopyProcessingService.getBlockSize();

		// createPhysicalMetadata returns null on any failure, so the source metadata may be null
		// without stopping request preparation.
		CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);
		// A new random UUID is generated on every call, so the resend in runInternal produces a
		// plugin job with a different uuid.
		pluginJob.setName(job.getName()).
				setUuid(UUID.randomUUID().toString()).
				setJobStartDate(jobStart).
				setSourceTransporter(info).
				setTargetTransporter(targetTransporterInfo).
				setProxyTransporter(proxyTransporterInfo).
				setTransporterHostProxyInfo(transporterHostProxyInfo).
				setDisksToProcess(disksToProcess).
				setTargetBackupRepository(targetBackupRepository).
				setSourcePm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName())).
				setSourcePmMetadata(createPhysicalMetadata(sourceVmMetadataRequest)).
				setDiskMapping(pluginDiskMapping).
				setVolumeMapping(pluginVolumeMapping).
				setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName())).
				setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid()).
				setUseAppAwareProcessing(useAppAware).
				setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors).
				setNetworkAccelerationMode(networkAccelerationMode).
				setDiffTrackingMode(diffTrackingMode).
				setEncryptData(useEncryption).
				setTransporterMode(transporterMode).setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10())).
				setFullBackup(fullBackup).
				setFullBackupMode(fullBackupMode).
				setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses())).
				setBandwidthLimit(bandwidthLimit).
				setSnapshotSize(lvmSnapshotAllocationSize).
				setProfilingEnabled(jobOptions.isProfilingEnabled()).
				setBlockSize(blockSize).
				setHostInfoResponse(physicalMachineService.getHostInfo(sourceItem)).
				setTimestampFormat(LocaleUtils.getTimestampFormat10());


		// Copies the job object's stored custom state into the plugin job; the custom-state
		// listener below is built on the same jobObject.
		pluginJob.setCustomState(jobObject.getCustomState());

		// All listeners and the plugin lock service created here use the system account info.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
		JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
		// The listener receives a null argument in the position after sourceDi.
		PhysicalJobVolatileObjectListener vol = new PhysicalJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, activity);
		PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter);
		// Locks taken through this service are owned by the job and tagged with the backup-job-run
		// reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);
		// Whether an agent is present is decided only by the AgentHolder action state on this run
		// context.
		boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);

		// The quiescing service is given the stop listener and initialized with the context only
		// when an agent is present, and only then is it put on the request; otherwise the request
		// carries null.
		if (agentInstalled) {
			((QuiescingServiceImpl) quiescingService).setJobStopListener(getPluginStopListener());
			((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
		}
		return new ExecuteJobRequest().
				setJob(pluginJob).
				setJobProgressListener(jpl).
				setCustomStateListener(csl).
				setJobVolatileObjectListener(vol).
				setJobStopListener(getPluginStopListener()).
				setJobEventListener(jel).
				setQuiescingService(agentInstalled ? quiescingService : null).
				setLockService(pluginLockService);
	}

	/**
	 * Builds source transporter info with login data taken from the discovery item's credentials
	 * and the SSH port from the discovery item. The password-based and key-based branches call
	 * different constructors; the key-based one passes the private key as a char array plus the
	 * key password.
	 */
	private PhysicalTransporterHostInfo toPhysicalPluginType(TransporterHost transporterHost, PhysicalDiscoveryItem psi) {
		// The credential is dereferenced right away, so getCredentials must return one for the
		// discovery item.
		Credential credential = physicalDiscoveryItemService.getCredentials(psi);

		PhysicalTransporterHostInfo physicalTransporterHostInfo;
		if (!credential.isPrivateKey()) {
			physicalTransporterHostInfo = new PhysicalTransporterHostInfo(transporterHost.getName(),
					transporterHost.getHost(),
					transporterHost.getPort(),
					transporterHost.getDataPortRangeStart(),
					transporterHost.getDataPortRangeEnd(),
					transporterHost.getLoadFactor(),
					credential.getUsername(),
					credential.getPassword(),
					DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
					transporterHost.getRuntimeInfo().getKeyInBytes(),
					transporterHost.getRuntimeInfo().getFingerprintInBytes(),
					psi.getSshPort(),
					transporterHost.getIsProxyTransporter());
		} else {
			physicalTransporterHostInfo = new PhysicalTransporterHostInfo(transporterHost.getName(),
					transporterHost.getHost(),
					transporterHost.getPort(),
					transporterHost.getDataPortRangeStart(),
					transporterHost.getDataPortRangeEnd(),
					transporterHost.getLoadFactor(),
					credential.getUsername(),
					credential.getPrivateKey().toCharArray(),
					credential.getKeyPassword(),
					DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
					transporterHost.getRuntimeInfo().getKeyInBytes(),
					transporterHost.getRuntimeInfo().getFingerprintInBytes(),
					psi.getSshPort(),
					transporterHost.getIsProxyTransporter());
		}
		return physicalTransporterHostInfo;
	}

	/**
	 * Serializes savepoint metadata for the source machine as UTF-8 JSON through the shared Gson
	 * instance. Disk entries are filled in first, then the job fields from the request are set.
	 */
	private byte[] createPhysicalMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
		try {
			PhysicalMetadata metadata = new PhysicalMetadata();
			PhysicalMachine physicalMachine = (PhysicalMachine) vmMetadataRequest.getSourceObject();
			// Disk and volume traversal runs inside the read lambda on a reattached copy of the
			// machine taken from the request's source object.
			gr.read(() -> {
				PhysicalMachine localPhysicalMachine = gr.reattach(physicalMachine);
				// With no disks the disk metadata list is never set and keeps whatever
				// PhysicalMetadata holds by default.
				if (!localPhysicalMachine.getDisks().isEmpty()) {
					List<PhysicalMetadata.DiskMetadata> diskMetadataList = new ArrayList<>();
					for (Disk disk : localPhysicalMachine.getDisks()) {
						// Each disk is described by its identifier and the enum name of its
						// controller type.
						PhysicalMetadata.DiskMetadata diskMetadata = new PhysicalMetadata.DiskMetadata()
								.setName(disk.getDiskIdentifier())
								.setControllerType(disk.getControllerType().name());
						// A disk is marked boot when any of its volumes is a boot volume. Example:
						// volumes [data, boot, data] sets isBoot at the second and stops; with no
						// boot volume isBoot is left unset.
						for (Volume volume : disk.getVolumes()) {
							if (volume.isBoot()) {
								diskMetadata.setIsBoot(true);
								break;
							}
						}
						diskMetadataList.add(diskMetadata);
					}
					metadata.setDiskMetadataList(diskMetadataList);

				}
			});

			// Job name, uuid, expiry, protected policy and retention flag are set whether or not
			// the machine has disks.
			metadata.setJobName(vmMetadataRequest.getJobName()).
					setJobUuid(vmMetadataRequest.getJobUuid()).
					setExpired(vmMetadataRequest.getExpired()).
					setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy())).
					setUseJobRetention(vmMetadataRequest.getUseJobRetention());

			String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
			return metadataJson.getBytes(StandardCharsets.UTF_8);
		} catch (Throwable t) {
			alerter.error(t);
			return null;
		}
	}
}
