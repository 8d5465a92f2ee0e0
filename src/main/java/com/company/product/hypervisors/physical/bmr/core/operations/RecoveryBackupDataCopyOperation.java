/*
 * Runs the data-copy phase of a bare-metal recovery. It turns a RecoveryInfo and a transporter
 * selection into a plugin job and hands that job to the inherited runDataCopyCall. The
 * two-argument run creates a physical plugin job service, resolves the backup object, derives the
 * disk count from the allocated load, and builds the ExecuteJobRequest through the resolver's
 * readAndReturn. preparePluginCall selects the savepoint, builds the disk mapping, fills the
 * recovery job, stores the job's generated uuid back on the RecoveryInfo, and wires up listeners
 * and a lock service that share one account context. Any throwable ends as a failed response
 * marked retryable.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BmrMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrCustomStateListener;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrPluginEventListener;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrProgressListener;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrStopListener;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.LocaleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RecoveryBackupDataCopyOperation extends AbstractDataCopyPhysical {
	@Autowired
	@Qualifier("physicalPluginEventIntegration")
	private PluginEventIntegration bmrPluginEventIntegration;

	@Autowired
	private SavepointService savepointService;

	@Autowired
	private DataCopyProcessingService dataCopyProcessingService;

	@Autowired
	private PluginService pluginService;

	@Autowired
	private RunAsService runAsService;

	@Autowired
	private LockService lockService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	/**
	 * Lock owner given to the plugin lock service built in preparePluginCall, so locks taken
	 * during a backup data copy are attributed to this single owner.
	 */
	private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("BMR - Backup data copy");

	/**
	 * Prepended to each target device name from the recovery's disk mapping, so a mapped value of
	 * sdb becomes /dev/sdb.
	 */
	private static final String DISK_PREFIX = "/dev/";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		return null;  
	}

	/**
	 * The detectionResponse supplies the source and target transporters and the allocated load.
	 * Returns the data-copy result as converted by createResponse, or a failed retryable response
	 * if any step throws.
	 */
	public RunJobObjectActionResponse run(
			final RecoveryInfo recoveryInfo, SelectAndLockTransportersResponse detectionResponse
			) {
		try {
			alerter.l7info("physical.bmr.recovery.backup.data.copy.starting", recoveryInfo.getSessionUuid());

			// Plugin log output goes to both the job alerter and the dump alerter. The holder's
			// factory converts a hypervisor type to a plugin type and creates the plugin instance
			// with this log service.
			PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
			HypervisorPluginHolder jobServiceHolder = new HypervisorPluginHolder(hvType -> {
				PluginConstants.PLUGIN_TYPE type = PluginDtoHelperService.toPluginType(hvType);
				return pluginService.createPluginInstance(type, pluginLogService, true);
			});
			JobService pluginJobService = jobServiceHolder.getJobService(CommonConstants.HvType.PHYSICAL);

			// Loaded here so its name can feed the source info; preparePluginCall reattaches it
			// before reading its repository and uuid.
			final BackupObject backupObject = InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());
			SourceObjectInfo srcInfo = new SourceObjectInfo(
					recoveryInfo.getBackupObjectVid(), 
					backupObject.getName(), 
					null, 
					CommonConstants.HvType.PHYSICAL, 
					false);

			// Number of disks the plugin may process, derived from the load that the transporter
			// selection allocated.
			int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
					false,
					detectionResponse.getAllocatedLoad(),
					0);

			// The job request is built inside gr.readAndReturn, so the reattach, the savepoint
			// selection and the entity reads in preparePluginCall all run within the resolver's
			// closure.
			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

				@Override
				public <T> T execute() throws Exception {
					return (T) preparePluginCall(
							recoveryInfo,
							backupObject,
							detectionResponse.getSourceTransporter(),
							detectionResponse.getTargetTransporter(),
							disksToProcess
							);
				}
			});

			// Combines the source info, the prepared job request and the physical job service into
			// one request for the inherited data-copy runner. No context is supplied.
			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest)
					.setPluginJobService(pluginJobService)
					.setContext(null); 

			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

			// Logs completion with the session uuid and the name of the result held in the
			// converted response.
			alerter.l7info("physical.bmr.recovery.backup.data.copy.done", recoveryInfo.getSessionUuid(), response.getResult().name());

			return response;
		} catch (Throwable t) {
			// Every failure, errors included, is logged and returned as a failed response with
			// retry allowed rather than rethrown, so callers must inspect the result instead of
			// catching.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * Builds the complete plugin call for one recovery: the job definition, the disk mapping and
	 * the listeners. Throws when no savepoint is selected for the backup object.
	 */
	private ExecuteJobRequest preparePluginCall(
			RecoveryInfo recoveryInfo, BackupObject sourceItem,
			TransporterHostInfo sourceTransporter,
			TransporterHostInfo targetTransporter,
			int disksToProcess) throws SavepointServiceException, BareMetalRecoveryServiceException {
		// The object was loaded outside this closure, so it is reattached before its repository,
		// name and uuid are read.
		sourceItem = gr.reattach(sourceItem);

		BareMetalRecoveryJob pluginJob = new BareMetalRecoveryJob();

		// The recovery's own transporter host becomes the job's target host; only its name and
		// host are set.
		HostInfo targetHostInfo = new HostInfo(
				recoveryInfo.getTransporterHostInfo().getName(), 
				recoveryInfo.getTransporterHostInfo().getHost(), 
				null, null, null);

		// fromVid splits the savepoint vid. Its second element is passed as the savepoint id, or
		// null when no pair comes back; the last argument is passed as false.
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(recoveryInfo.getSavepointVid());
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint((spInfo == null) ? null : spInfo.getTwo(), sourceItem, false);

		Map<String, String> diskMapping = createDiskMappingForRecovery(recoveryInfo, sourceItem, spSelectionResult);
		BmrMappingInfo mappingInfo = new BmrMappingInfo(diskMapping);

		// Changes the target transporter object taken from the detection response, setting DEBUG
		// level in debug mode and AUTO otherwise, before it is stored on the job.
		targetTransporter.setLoggingLevel(GlobalSettingsService.isDebugMode() ? TransporterConstants.LOGGING_LEVEL.DEBUG : TransporterConstants.LOGGING_LEVEL.AUTO);

		// Configures a synthetic recovery with automatic network acceleration, no encryption, no
		// profiling and no bandwidth limit. The job uuid is generated afresh on every call.
		pluginJob
		.setName(Lang.get("physical.bmr.job.name", sourceItem.getName(), targetTransporter.getHost(), recoveryInfo.getSessionUuid()))
		.setUuid(UUID.randomUUID().toString())
		.setJobStartDate(recoveryInfo.getExecutionStartTime())
		.setSourceTransporter(sourceTransporter)
		.setTargetTransporter(targetTransporter)
		.setDisksToProcess(disksToProcess)
		.setSourceBackupRepository(PluginDtoHelperService.toPluginType(sourceItem.getRepository(), false))
		.setTargetHostInfo(targetHostInfo)
		.setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
		.setMappingInfo(mappingInfo)
		.setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
		.setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
		.setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE.AUTO)
		.setEncryptData(false)
		.setFormattedJobStartDate(LocaleUtils.toStringEnglish(recoveryInfo.getExecutionStartTime(), LocaleUtils.getTimestampFormat10()))
		.setProfilingEnabled(false)
		.setBandwidthLimit(null);

		// Records the generated job uuid on the RecoveryInfo, so each call replaces any uuid
		// stored by an earlier call.
		recoveryInfo.setPluginUuid(pluginJob.getUuid());
		// Carries the recovery's custom state into the new job; BmrCustomStateListener receives
		// the same RecoveryInfo.
		pluginJob.setCustomState(recoveryInfo.getCustomState());

		// A single account context is shared by the custom state, volatile object and event
		// listeners and by the lock service.
		BasicAccountInfo accountInfo = BasicAccountInfo.create();

		BmrCustomStateListener csl = new BmrCustomStateListener(this.alerter, this.runAsService, recoveryInfo, accountInfo);
		PhysicalJobVolatileObjectListener vol = new PhysicalJobVolatileObjectListener(this.volatileObjectService, this.gr, this.runAsService, accountInfo, null, null, null, EventConstants.ACTIVITY.RECOVER_BACKUP);
		PluginEventListener jel = new BmrPluginEventListener(
				EventConstants.SOURCE.JOB_EXECUTION, 
				EventConstants.ACTIVITY.RECOVER_BACKUP, 							
				this.bmrPluginEventIntegration, 
				this.alerter, 
				accountInfo,
				recoveryInfo.getSessionUuid(),
				recoveryInfo.getBackupObjectVid(),
				sourceTransporter,
				targetTransporter);

		PluginLockService pluginLockService = new PluginLockServiceImpl(this.alerter, this.runAsService, this.lockService, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.BARE_METAL_RECOVERY, accountInfo);
		// The recovery's progress listener becomes the job's progress listener, and its inner
		// listener is passed to the stop listener.
		BmrProgressListener processListener = recoveryInfo.getProgressListener();
		JobStopListener jsl = new BmrStopListener(processListener.getProgressListener());

		return new ExecuteJobRequest()
		.setJob(pluginJob)
		.setJobProgressListener(processListener)
		.setCustomStateListener(csl)
		.setJobVolatileObjectListener(vol)
		.setJobStopListener(jsl)
		.setJobEventListener(jel)
		.setLockService(pluginLockService);
	}

	/**
	 * Maps each savepoint disk identifier to a /dev/ path for the disks listed in the recovery
	 * mapping. For example, a savepoint disk whose vid maps to sdb yields its identifier mapped to
	 * /dev/sdb. Disks absent from the recovery mapping are left out, and the result is an empty
	 * map when none match.
	 */
	private Map<String, String> createDiskMappingForRecovery(RecoveryInfo recoveryInfo, BackupObject sourceItem, SavepointSelectionResponse selectionResult) throws BareMetalRecoveryServiceException {
		// Without a selected savepoint there is nothing to copy, so the recovery fails with a
		// message naming the session.
		if (!selectionResult.hasSavepoint()) {
			throw new BareMetalRecoveryServiceException(Lang.get("physical.bmr.recovery.no.sp", recoveryInfo.getSessionUuid()));
		}

		Savepoint sp = selectionResult.getSavepoint();

		// The requested savepoint was not used and the latest one was taken instead. This case
		// only logs a warning, and the mapping continues with sp.
		if (selectionResult.isLatestSavepointForced()) {
			alerter.l7warn("physical.bmr.recovery.point.not.exists", recoveryInfo.getSessionUuid(), recoveryInfo.getSavepointVid(), sourceItem.getName(), sp.getName());
		}

		Map<String, String> diskMapping = new HashMap<>();
		for (Disk disk : sp.getVirtualDisks()) {
			// The recovery mapping is keyed by the disk's inventory vid, while the plugin mapping
			// is keyed by the disk identifier.
			String diskVid = InventoryTypeService.toVid(disk);
			if (recoveryInfo.getDisksMapping().containsKey(diskVid)) {
				diskMapping.put(disk.getDiskIdentifier(), DISK_PREFIX + recoveryInfo.getDisksMapping().get(diskVid));
			}
		}

		return diskMapping;
	}


}
