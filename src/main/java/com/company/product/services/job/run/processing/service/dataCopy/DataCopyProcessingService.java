/*
 * Builds the per-VM component mappings (disks, volumes, NICs) that a data copy run hands to its
 * processing side, and after a run records the plugin's reported backup object and savepoint in
 * core inventory. Each mapping method first indexes the source object's stored ComponentMappings,
 * then walks the live VM's or selected savepoint's components, leaving out or flagging skipped
 * entries and auto-adding unmapped ones unless the skip-new-disk setting is on. Volume mapping
 * takes the disk mapping's output as input. The analyze methods validate the last plugin job
 * state, account the result to the disk or tape backup service, store the target vid on the source
 * object, and finally apply the source object's pending edits, which needs that vid to be set.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.SelectedSavepointAbsentAlarm;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service with no per-run state; every field is an injected collaborator, and all run data
 * comes in through method parameters.
 */
@Service
public class DataCopyProcessingService {

	@Autowired
	private GenericResolver gr;

	/**
	 * Job-run alerter used for every info, warning, alarm and error message written by this class.
	 */
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerterBackup;

	/**
	 * Source of the skip-new-disk flag and the block size setting.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private EventRenderingService eventRenderingService;

	@Autowired
	private BackupService backupService;

	@Autowired
	protected VolatileObjectService volatileObjectService;

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	@Autowired
	private TapeBackupService tapeBackupService;

	/**
	 * Looks up SavepointProcessingIntegration instances, which are kept in a map keyed by
	 * hypervisor type.
	 */
	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	private SavepointService savepointService;

	/**
	 * Used only by the tape overload, to compute expiration dates from custom retention settings.
	 */
	@Autowired
	private JobSchedulingService jobSchedulingService;

	/**
	 * Returns a map from disk identifier to whether that disk is processed. Stored mappings are
	 * matched by the disk's source vid. Example: disk A is mapped and skipped, disk B is mapped
	 * and not skipped, disk C is valid but unmapped; the result is {A=false, B=true, C=true}, and
	 * C is left out when the skip-new-disk setting is on. Invalid unmapped disks are never added.
	 */
	public Map<String, Boolean> createDiskMapping(SourceObject jobObject, VirtualMachine sourceVm) {
		// stage 1 fill map with existing info
		Map<String, ComponentMapping> existingMapping = new HashMap<String, ComponentMapping>(4);
		// Only virtual-disk mappings are indexed, so NIC and volume mappings are ignored here; if
		// two mappings share a vid, the later one wins.
		for (ComponentMapping cm: jobObject.getComponentMappings()) {
			if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
				existingMapping.put(cm.getSourceVid(), cm);
			}
		}

		// set up complete disk mapping for data processing component
		Map<String, Boolean> resultingMapping = new HashMap<String, Boolean>(existingMapping.size());

		for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {
			String vid = InventoryTypeService.toVid(vd);
			ComponentMapping mapping = existingMapping.get(vid);

			if (mapping == null) {
				// The short-circuit means the setting is read (and logged) only for valid new
				// disks, once per such disk.
				if (vd.isValid() && !shouldSkipNewDisk()) {
					alerter.l7info("services.jobrunner.jo.action.disk.auto.add", new Object[]{vd.getDiskIdentifier(), vid});
					resultingMapping.put(vd.getDiskIdentifier(), true);
				}
			} else {
				// Skipped disks stay in the map with false instead of being dropped, so
				// createVolumeMapping can tell them apart from absent disks.
				resultingMapping.put(vd.getDiskIdentifier(), !mapping.isSkipped());
				if (mapping.isSkipped()) {
					alerter.l7info("services.jobrunner.jo.action.skipped.per.job", new Object[]{vd.getDiskIdentifier(), vid});
				}
			}
		}

		return resultingMapping;
	}

	/**
	 * Returns source disk identifier to target storage identifier, both produced by the
	 * MappingResolver. Unlike createDiskMapping, stored mappings are keyed by the inventory disk's
	 * identifier, which is resolved through the vid. Mappings whose disk can no longer be found
	 * are warned about and ignored. Skipped disks are left out entirely rather than mapped to
	 * false.
	 */
	public Map<String, String> createDiskMappingForReplication(SourceObject jobObject, VirtualMachine sourceVm, MappingResolver mappingResolver) {

		// stage 1 fill map with existing info
		Map<String, ComponentMapping> existingMapping = new HashMap<String, ComponentMapping>(4);
		for (ComponentMapping cm : jobObject.getComponentMappings()) {

			String vid = cm.getSourceVid();

			if (InventoryTypeService.isVirtualDisk(vid)) {
				VmVirtualDisk vd = InventoryUtils.get(gr, vid);

				if (vd != null) {
					existingMapping.put(vd.getDiskIdentifier(), cm);
				} else {
					alerter.l7warn(Lang.get("services.inventory.cannot.find", vid));
				}
			}

		}

		// get default storage if present
		String defaultStorage = mappingResolver.resolveDefaultTargetStorage(jobObject);

		// set up complete disk mapping for data processing component
		Map<String, String> resultingMapping = new HashMap<String, String>(existingMapping.size());

		// New disks need a resolved default target storage as well as validity and the setting
		// off; if there is no default storage, an unmapped disk is silently left out.
		for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {
			String vid = InventoryTypeService.toVid(vd);

			ComponentMapping mapping = existingMapping.get(vd.getDiskIdentifier());
			if (mapping == null) {
				if (vd.isValid() && defaultStorage != null && !shouldSkipNewDisk()) {
					alerter.l7info("services.jobrunner.jo.action.disk.auto.add", new Object[] { vd.getDiskIdentifier(), vid });
					resultingMapping.put(mappingResolver.resolveDiskSourceIdentifier(vd), defaultStorage);
				}
			} else {
				if (mapping.isSkipped()) {
					alerter.l7info("services.jobrunner.jo.action.skipped.per.job", new Object[] { vd.getDiskIdentifier(), vid });
				} else {
					// The source key comes from the live disk and the target from the stored
					// mapping, so a mapping still matches after the disk's vid changes, as long as
					// its identifier stays the same.
					resultingMapping.put(mappingResolver.resolveDiskSourceIdentifier(vd), mappingResolver.resolveDiskTargetIdentifier(mapping));
				}
			}
		}

		return resultingMapping;
	}

	/**
	 * Builds the disk-to-storage map for a recovery from the disks recorded in the selected
	 * savepoint, not from a live VM. Throws JobRunnerException when no savepoint was selected. If
	 * the selection fell back to the latest savepoint, an error alarm is raised and the recovery
	 * carries on with that savepoint.
	 */
	public Map<String, String> createDiskMappingForRecovery(
		Job job,
		SourceObject sourceObject,
		EventConstants.ACTIVITY jobActionActivity,
		SavepointSelectionResponse selectionResult,
		MappingResolver mappingResolver
	) throws JobRunnerException {
		if (!selectionResult.hasSavepoint()) {
			throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
		} else {
			Savepoint sp = selectionResult.getSavepoint();
			// The alarm carries the requested savepoint vid and the name of the savepoint actually
			// used, and is marked with true, so the run is not aborted here.
			if (selectionResult.isLatestSavepointForced()) {
				Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				alerter.alarmError(
					EventConstants.SOURCE.JOB_EXECUTION,
					new SelectedSavepointAbsentAlarm(
						job,
						sourceObject.getSavepointVid(),
						sp.getName(),
						sourceItem,
						true,
						eventRenderingService.describe(jobActionActivity, job.getHvType())));
			}

			String defaultStorage = mappingResolver.resolveDefaultTargetStorage(sourceObject);

			// stage 1 fill map with existing info
			Map<String, ComponentMapping> existingDiskMapping = new HashMap<String, ComponentMapping>(4);
			// Uses two indexes: the savepoint disk is first looked up by vid, then by disk
			// identifier. A mapping whose disk is no longer in inventory can still match through
			// the vid index.
			Map<String, ComponentMapping> existingDiskMappingByIdentifier = new HashMap<String, ComponentMapping>(4);
			for (ComponentMapping cm: sourceObject.getComponentMappings()) {
				if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
					existingDiskMapping.put(cm.getSourceVid(), cm);

					VmVirtualDisk vd = InventoryUtils.get(gr, cm.getSourceVid());
					if (vd != null) {
						existingDiskMappingByIdentifier.put(vd.getDiskIdentifier(), cm);
					}
				}
			}

			// set up complete disk mapping
			Map<String, String> vdiskMapping = new HashMap<String, String>(existingDiskMapping.size());
			for (Disk disk : sp.getVirtualDisks()) {
				ComponentMapping mapping = existingDiskMapping.get(InventoryTypeService.toVid(disk));
				if (mapping == null) {
					mapping = existingDiskMappingByIdentifier.get(disk.getDiskIdentifier());
				}
				// Unmapped savepoint disks are always logged; they go to the default storage only
				// when one exists and the skip-new-disk setting is off.
				if (mapping == null) {
					alerter.l7info(
						"services.jobrunner.jo.action.recovery.disk.used.but.no.mapping",
						new Object[] {disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
					if (defaultStorage != null && !shouldSkipNewDisk()) {
						vdiskMapping.put(mappingResolver.resolveDiskSourceIdentifier(disk), defaultStorage);
					}
				} else {
					if (mapping.isSkipped()) {
						alerter.l7info(
							"services.jobrunner.jo.action.recovery.disk.skipped.per.job",
							new Object[] {disk.getIdentifier(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
					} else {
						String storageIdentifier = mappingResolver.resolveDiskTargetIdentifier(mapping);
						// A mapping that resolves to no target storage falls back to the default
						// storage; if both are null, the disk is put in the map with a null value.
						vdiskMapping.put(mappingResolver.resolveDiskSourceIdentifier(disk), storageIdentifier == null ? defaultStorage : storageIdentifier);
					}
				}
			}

			return vdiskMapping;
		}
	}

	/**
	 * Expects diskMapping as returned by createDiskMapping and considers only volumes on disks
	 * mapped to true. A volume that spans several disks gets a single VolumeMappingInfo listing
	 * every processed disk it sits on. Example: volume V on processed disks D1 and D2 gives one
	 * entry V with disk ids D1 and D2; if D2 is mapped false, only D1 is listed.
	 */
	public Map<String, VolumeMappingInfo> createVolumeMapping(SourceObject sourceObject, VirtualMachine sourceVm, Map<String, Boolean> diskMapping) {

		// stage 1 fill map with existing info
		Map<String, ComponentMapping> existingMapping = new HashMap<String, ComponentMapping>(4);
		for (ComponentMapping cm : sourceObject.getComponentMappings()) {
			if (InventoryTypeService.isVolume(cm.getSourceVid())) {
				existingMapping.put(cm.getSourceVid(), cm);
			}
		}

		// set up complete volume info for data processing component
		Map<String, VolumeMappingInfo> resultingMapping = new HashMap<String, VolumeMappingInfo>(existingMapping.size());

		for (VmVirtualDisk disk : sourceVm.getVirtualDisks()) {

			String diskIdentifier = disk.getDiskIdentifier();
			// containsKey is checked first because get on a missing key would return null and fail
			// when unboxed.
			if (diskMapping.containsKey(diskIdentifier) && diskMapping.get(diskIdentifier)) {
				for (Volume volume : disk.getVolumes()) {

					String volumeIdentifier = volume.getVolumeIdentifier();
					// Later disks only add their id. The process flag, path, snapshot support and
					// cluster flag all come from the first processed disk the volume was seen on.
					if (resultingMapping.containsKey(volumeIdentifier)) {
						VolumeMappingInfo mappingInfo = resultingMapping.get(volumeIdentifier);
						mappingInfo.addDiskId(diskIdentifier);
						continue;
					}

					String vid = InventoryTypeService.toVid(volume);
					// Volumes that do not support skipping are left out of the map altogether,
					// whatever their stored mapping says.
					if (!volume.getSkipSupport()) {
						alerter.l7info("services.jobrunner.jo.action.volume.skip.not.supported", new Object[]{volumeIdentifier, vid});
						continue;
					}

					ComponentMapping mapping = existingMapping.get(vid);
					// Unmapped volumes are auto-added as processed; the skip-new-disk setting is
					// not checked for volumes.
					boolean process = true;
					if (mapping == null) {
						alerter.l7info("services.jobrunner.jo.action.volume.auto.add", new Object[]{volumeIdentifier, vid});
					} else if (mapping.isSkipped()) {
						alerter.l7info("services.jobrunner.jo.action.skipped.per.job", new Object[]{volumeIdentifier, vid});
						process = false;
					}
					VolumeMappingInfo mappingInfo = new VolumeMappingInfo(volumeIdentifier, volume.getVolumePath(), process, volume.getSnapshotReadSupport(), disk.isClusterDisk());
					mappingInfo.addDiskId(diskIdentifier);
					resultingMapping.put(volumeIdentifier, mappingInfo);
				}
			}
		}
		return resultingMapping;
	}

	/**
	 * Failover: NICs without an explicit network mapping are not mapped, and the mapping's target
	 * network is used.
	 */
	public Map<String, String> createNicMappingFromNetworkMappingForFailoverJob(
		JobOptions jobOptions,
		VirtualMachine sourceVm,
		SourceObject sourceObject,
		MappingResolver mappingResolver,
		List<? extends Net> availableTargetNetworks
	) {
		return createNicMappingFromNetworkMapping(
			jobOptions,
			sourceVm,
			sourceObject,
			mappingResolver,
			availableTargetNetworks,
			false,
			false);
	}

	/**
	 * Failover test run: same as failover, but each mapping's test network type and vid are used.
	 */
	public Map<String, String> createNicMappingFromNetworkMappingForFailoverJobInTestMode(
		JobOptions jobOptions,
		VirtualMachine sourceVm,
		SourceObject sourceObject,
		MappingResolver mappingResolver,
		List<? extends Net> availableTargetNetworks
	) {
		return createNicMappingFromNetworkMapping(
			jobOptions,
			sourceVm,
			sourceObject,
			mappingResolver,
			availableTargetNetworks,
			false,
			true);
	}

	/**
	 * Replication: NICs without an explicit mapping fall back to the resolver's default network
	 * matching.
	 */
	public Map<String, String> createNicMappingFromNetworkMappingForReplicationJob(
		JobOptions jobOptions,
		VirtualMachine sourceVm,
		SourceObject sourceObject,
		MappingResolver mappingResolver,
		List<? extends Net> availableTargetNetworks
	) {
		return createNicMappingFromNetworkMapping(
			jobOptions,
			sourceVm,
			sourceObject,
			mappingResolver,
			availableTargetNetworks,
			true,
			false);
	}

	/**
	 * Replication test run: default matching as in replication, using the test network side of
	 * each mapping.
	 */
	public Map<String, String> createNicMappingFromNetworkMappingForReplicationJobInTestMode(
		JobOptions jobOptions,
		VirtualMachine sourceVm,
		SourceObject sourceObject,
		MappingResolver mappingResolver,
		List<? extends Net> availableTargetNetworks
	) {
		return createNicMappingFromNetworkMapping(
			jobOptions,
			sourceVm,
			sourceObject,
			mappingResolver,
			availableTargetNetworks,
			true,
			true);
	}

	/**
	 * Maps each source NIC identifier to a target network identifier. Explicit NetworkMappings are
	 * used only when the mapping mode is ALWAYS and the list is non-empty; otherwise every NIC
	 * takes the no-mapping path. A NIC can end up in the map with a null target, for NOT_CONNECT,
	 * for an unresolved mapped network, or when default matching fails.
	 */
	private Map<String, String> createNicMappingFromNetworkMapping(
		JobOptions jobOptions,
		VirtualMachine sourceVm,
		SourceObject sourceObject,
		MappingResolver mappingResolver,
		List<? extends Net> availableTargetNetworks,
		boolean checkDefaultMapping,
		boolean isTesting
	) {
		Map<String, String> vnicMapping = new HashMap<>();

		List<String> mappingList = jobOptions.getNetworkMappingVidList();

		alerter.l7info("services.jobrunner.jo.action.available.target.networks", new Object[] {RenderingUtils.prettyList(availableTargetNetworks)});

		// create source vid to mapping
		Map<String, NetworkMapping> sourceNetworkVidToMapping = new HashMap<>();
		// Calls equals on the mapping mode, so the job options must have a non-null mode.
		if (jobOptions.getNetworkMappingMode().equals(JobOptions.NETWORK_MAPPING_MODE.ALWAYS) && mappingList != null && !mappingList.isEmpty()) {
			List<NetworkMapping> networkMappings = InventoryUtils.get(gr, mappingList);
			for (NetworkMapping networkMapping : networkMappings) {
				// Keyed by source network vid; when two mappings name the same source network, the
				// later one wins.
				sourceNetworkVidToMapping.put(networkMapping.getSourceNetworkVid(), networkMapping);
			}
		}

		for (VmVirtualNic vn : sourceVm.getVirtualNics()) {
			Net sourceNetwork = vn.getNetwork();
			// NICs with no network attached are left out of the result map entirely.
			if (sourceNetwork == null) {
				alerter.l7info("services.jobrunner.jo.action.skipped.no.connected.network", new Object[] {vn.getName()});
				continue;
			}

			NetworkMapping networkMapping = sourceNetworkVidToMapping.get(InventoryTypeService.toVid(sourceNetwork));
			String nicIdentifier = mappingResolver.resolveNicSourceIdentifier(vn);

			String targetNetworkName = null;
			String targetNetworkIdentifier = null;
			boolean doMapping = true;
			if (networkMapping == null) {
				// If default matching finds nothing, doMapping stays true and the NIC is mapped to
				// null.
				if (checkDefaultMapping) {
					Net targetNetwork = mappingResolver.resolveTargetNetwork(sourceNetwork, availableTargetNetworks);
					if (targetNetwork != null) {
						targetNetworkName = targetNetwork.getName();
						targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(targetNetwork);
					} else {
						alerter.l7info(
							"services.jobrunner.jo.action.default.mapping.not.available",
							new Object[] {vn.getName(), sourceNetwork.toString()});
					}
				} else {
					doMapping = false;
					alerter.l7info(
						"services.jobrunner.jo.action.skipped.no.mapping",
						new Object[] {vn.getName(), sourceNetwork.getName()});
				}
			} else {
				// isTesting picks both the type and the vid from the test side of the mapping, so
				// the two always come from the same side.
				NetworkMapping.NETWORK_TYPE networkType = isTesting ?
					networkMapping.getTestNetworkType() :
					networkMapping.getTargetNetworkType();
				String networkVid = isTesting ? networkMapping.getTestNetworkVid() : networkMapping.getTargetNetworkVid();
				switch (networkType) {
					case NETWORK: {
						// The mapped network must exist in inventory. The resolver then checks it
						// against the networks actually available on the target.
						Net mappedTargetNetwork = InventoryUtils.getExisting(gr, networkVid);
						Net targetNetwork = mappingResolver.resolveTargetNetwork(mappedTargetNetwork, availableTargetNetworks);
						if (targetNetwork != null) {
							targetNetworkName = targetNetwork.getName();
							targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(targetNetwork);
						} else {
							alerter.l7info(
								"services.jobrunner.jo.action.target.network.not.available",
								new Object[] {vn.getName(), sourceNetwork.getName(), String.valueOf(mappedTargetNetwork)});
						}
						break;
					}
					case ISOLATED_NETWORK: {
						// The isolated network identifier comes straight from the source object;
						// no lookup against available networks is made.
						targetNetworkIdentifier = sourceObject.getIsolatedNetworkIdentifier();
						break;
					}
					case NOT_CONNECT: {
						//targetNetworkIdentifier is null here
						break;
					}
					// Any network type other than the three handled ones aborts the whole mapping
					// with FeatureNotSupportedException.
					default: throw new FeatureNotSupportedException("mapping type is not supported: " + networkMapping.getTargetNetworkType());
				}
			}
			if (doMapping) {
				vnicMapping.put(nicIdentifier, targetNetworkIdentifier);
				alerter.l7info(
					"services.jobrunner.jo.action.network.mapping.used",
					new Object[] {vn.getName(), nicIdentifier, targetNetworkName, targetNetworkIdentifier});
			}
		}

		return vnicMapping;
	}

	/**
	 * Builds the NIC map for a recovery from the NICs recorded in the selected savepoint, and
	 * throws if no savepoint was selected. The checks run in this order: no mapping means the
	 * default target network is used or the NIC is dropped; skipped means dropped; a not-connect
	 * target means mapped to null; an isolated target means the runtime isolated identifier is
	 * used or the NIC is dropped; anything else means the mapped inventory network.
	 */
	public Map<String, String> createNicMappingForRecovery(
		SourceObject sourceObject,
		SavepointSelectionResponse selectionResult,
		MappingResolver mappingResolver
	) throws JobRunnerException {

		if (!selectionResult.hasSavepoint()) {
			throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
		} else {
			Savepoint sp = selectionResult.getSavepoint();

			// stage 1 fill map with existing info
			Map<String, ComponentMapping> existingNicMapping = new HashMap<String, ComponentMapping>(4);
			for (ComponentMapping cm: sourceObject.getComponentMappings()) {
				// Only NIC mappings are indexed, keyed by source vid alone; there is no fallback
				// by identifier as there is for disks.
				if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
					existingNicMapping.put(cm.getSourceVid(), cm);
				}
			}

			// Resolved once and reused for every unmapped NIC in the savepoint.
			Net defaultTargetNetwork = mappingResolver.resolveDefaultTargetNetwork(sourceObject);

			// set up complete vnic mapping
			Map<String, String> vnicMapping = new HashMap<String, String>(existingNicMapping.size());
			for (Nic vn : sp.getVirtualNics()) {
				ComponentMapping mapping = existingNicMapping.get(InventoryTypeService.toVid(vn));

				String nicIdentifier = mappingResolver.resolveNicSourceIdentifier(vn);

				String targetNetworkName = null;
				String targetNetworkIdentifier = null;
				boolean doMapping = true;

				if (mapping == null) {
					alerter.l7info(
						"services.jobrunner.jo.action.recovery.nic.used.but.no.mapping",
						new Object[] {vn.getName(), RenderingUtils.prettyEmpty(defaultTargetNetwork), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
					if (defaultTargetNetwork != null) {
						targetNetworkName = defaultTargetNetwork.getName();
						targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(defaultTargetNetwork);
					} else {
						doMapping = false;
					}
				} else if (mapping.isSkipped()) {
					alerter.l7info("services.jobrunner.jo.action.recovery.nic.skipped.per.job", new Object[] {vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
					doMapping = false;
				} else if (NetworkUtils.isNotConnectToNetwork(mapping.getTargetVid())) {
					alerter.l7info("services.jobrunner.jo.action.recovery.nic.not.connected.per.job", new Object[] {vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
				} else if (NetworkUtils.isIsolatedNetwork(mapping.getTargetVid())){
					// Runtime info may be absent; in that case the isolated identifier counts as
					// null and the NIC is dropped.
					String isolatedNetworkIdentifier =
						sourceObject.getJobObjectRuntimeInfo() == null ? null : sourceObject.getJobObjectRuntimeInfo().getIsolatedNetworkIdentifier();
					if (isolatedNetworkIdentifier != null) {
						targetNetworkIdentifier = isolatedNetworkIdentifier;
					} else {
						alerter.l7info(
							"services.jobrunner.jo.action.recovery.no.isolated.identifier",
							new Object[] {vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
						doMapping = false;
					}
				} else if (NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid())) {
					String isolatedNetworkIdentifier =
						sourceObject.getJobObjectRuntimeInfo() == null ? null : sourceObject.getJobObjectRuntimeInfo().getIsolatedNetworkIdentifier();
					if (isolatedNetworkIdentifier != null) {
						targetNetworkIdentifier = isolatedNetworkIdentifier;
					} else {
						alerter.l7info(
							"services.jobrunner.jo.action.recovery.no.isolated.identifier",
							new Object[] {vn.getName(), RenderingUtils.prettyEmpty(selectionResult.getSavepoint())});
						doMapping = false;
					}
				} else {
					// The mapped target network must exist in inventory.
					Net network = InventoryUtils.getExisting(gr, mapping.getTargetVid());
					targetNetworkName = network.getName();
					targetNetworkIdentifier = mappingResolver.resolveNicTargetIdentifier(network);
				}

				if (doMapping) {
					vnicMapping.put(nicIdentifier, targetNetworkIdentifier);
					alerter.l7info(
						"services.jobrunner.jo.action.network.mapping.used",
						new Object[] {vn.getName(), nicIdentifier, targetNetworkName, targetNetworkIdentifier});
				}
			}

			return vnicMapping;
		}
	}

	/**
	 * Entry point that passes custom keep settings and leaves the copy date, source immutable date
	 * and expiry date null.
	 */
	public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, String spDescription,
			JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Integer customKeepSavepointCount, JobExecutionStep jes, String scheduleName, Integer keepImmutableSavepointCount) throws JobRunnerException {
		analyzeBackupObjectTargetAfterJobRun(runDataCopyResponse, sourceObject, srcInfo, wasStopped, spDescription, customKeepSavepointType, customKeepSavepointCount, null, jes, scheduleName,
				keepImmutableSavepointCount, null, null);
	}

	/**
	 * Entry point for copies: passes the copy date and source immutable date, with no custom keep
	 * settings.
	 */
	public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, String spDescription,
			DateTime copyDate, JobExecutionStep jes, String scheduleName, Integer keepImmutableCount, DateTime sourceSavepointImmutableDate, DateTime expiredDate) throws JobRunnerException {

		analyzeBackupObjectTargetAfterJobRun(runDataCopyResponse, sourceObject, srcInfo, wasStopped, spDescription, null, null, copyDate, jes, scheduleName, keepImmutableCount,
				sourceSavepointImmutableDate, expiredDate);
	}


	/**
	 * Accounts a finished plugin run to core inventory. When there is no usable plugin backup
	 * object, it returns before any change, including the edit changes. Otherwise it creates the
	 * target backup object or adds the savepoint to an existing one, sets immutability when
	 * allowed, then stamps the resulting savepoint with the step, description, schedule and
	 * protection policy. Any failure in the try block is wrapped in JobRunnerException and skips
	 * the two closing steps.
	 */
	public void analyzeBackupObjectTargetAfterJobRun(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, String spDescription,
			JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Integer customKeepSavepointCount, DateTime copyDate, JobExecutionStep jes, String scheduleName, Integer keepImmutableSavepointCount,
			DateTime sourceSavepointImmutableDate, DateTime expiredDate) throws JobRunnerException {

		// checks if there is a valid bo, do account and fill target vid
		AbstractPluginBackupObject backupObject = getTargetPluginBackupObject(runDataCopyResponse, srcInfo, wasStopped);
		if (backupObject == null) {
			return;
		}

		// From here on the reattached instance is used for every save, and it is the one passed to
		// the helpers at the end.
		sourceObject = gr.reattach(sourceObject);

		try {
			// Try to resolve target backup object, if we updating it
			BackupObject targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

			BackupRepository targetStorage = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
			Savepoint targetSavepoint = null;
			// A missing target backup object (null or unknown vid) leads to a new one being
			// accounted. Its first savepoint, if any, becomes the candidate for immutability, and
			// its vid is saved as the new target vid.
			if (targetItem == null) { // trivial, no BO found, we need to add it
				AccountBackupObjectRequest request = new AccountBackupObjectRequest().setBackup(backupObject).setBr(targetStorage);
				AccountBackupObjectResponse response = backupService.accountBackupObject(request);
				if (response != null) {
					targetSavepoint = CollectionUtils.isNullOrEmpty(response.getBo().getSavepoints()) ? null : response.getBo().getSavepoints().get(0);

					targetItem = response.getBo();
					sourceObject.setTargetVid(InventoryTypeService.toVid(response.getBo()));
					gr.save(sourceObject);
				}

			} else {
				// existing backup object: account every savepoint reported by the plugin
				for (AbstractPluginSavepoint psp : backupObject.getSavepoints()) {
					// account to core
					AccountBackupObjectSavepointRequest request = new AccountBackupObjectSavepointRequest().setBo(targetItem).setSp(psp);
					// getTargetPluginBackupObject guarantees exactly one plugin savepoint, so this
					// loop accounts a single savepoint. A null response savepoint leaves
					// targetSavepoint null, and immutability is then skipped.
					AccountBackupObjectSavepointResponse savepointResponse = backupService.accountBackupObjectSavepoint(request);
					if (savepointResponse.getSp() != null) {
						targetSavepoint = savepointResponse.getSp();
					}
				}
			}
			if (canSetImmutableSavePoint(targetStorage, targetItem, targetSavepoint)) {
				// A source immutable date wins and the count is set to 0; otherwise a positive
				// explicit count is used, and otherwise the job option count. Example: explicit
				// count null, job option 7 gives 7; explicit count 3 gives 3; a source date given
				// gives 0, with the date passed on.
				int keepImmutableCnt = sourceSavepointImmutableDate != null ? 0
						: (keepImmutableSavepointCount != null && keepImmutableSavepointCount > 0) ? keepImmutableSavepointCount : getImmutableDayCount(sourceObject);
				setImmutableSavepoint(targetItem, targetSavepoint, keepImmutableCnt, sourceSavepointImmutableDate);

			}
			// The Boolean may be null, so it is checked before unboxing. The flag is cleared and
			// saved once the run has been accounted.
			if (sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled()) {
				sourceObject.setDataConsistencyCheckEnabled(false);
				gr.save(sourceObject);
			}

			Savepoint sp;
			if (copyDate != null) {
				// With a copy date, the savepoint taken is the one with the highest id whose
				// backupObjectSavepointId equals the backup object's id. The date is saved
				// together with the other stamps further down.
				sp = gr.getSingleByAttribute(Savepoint.class, Restriction.desc("id").max(1), "backupObjectSavepointId", targetItem.getId());
				sp.setCopyDate(copyDate);
			} else {
				//get last added savepoint by updated backup object
				String targetBoVid = InventoryTypeService.toVid(targetItem);
				// Reloads the backup object by vid inside a read closure and takes its last
				// savepoint, which follows the accounting done above.
				sp = gr.readAndReturn(new ExecuteAndReturnClosure() {
					@Override
					public <T> T execute() throws Exception {
						BackupObject localBo = InventoryUtils.get(gr, targetBoVid);
						return (T) localBo.getLastSavepoint();
					}
				});
			}

			// record which jes created the savepoint
			sp.setJobExecutionStepId(jes.getId());
			sp.setDescription(spDescription);
			// set the schedule name on savepoint
			if (scheduleName != null) {
				sp.setScheduleName(scheduleName);
			}

			// The integration for the source's hypervisor type decides whether savepoint
			// protection policies apply to this source.
			SavepointProcessingIntegration integration =
				integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(srcInfo.getHvType());
			boolean isSupportProtectedPolicy = integration.supportsSavepointProtectionPolicy(sourceObject.getSourceVid());

			// An existing protection policy is never overwritten; USE_JOB_RETENTION is set only
			// when the savepoint uses job retention and the integration supports policies.
			if (sp.getProtectedPolicy() == null && sp.getUseJobRetention() && isSupportProtectedPolicy) {
				sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
			}
			gr.save(sp);

			// The job type is read from the step as passed in; the step is reattached only when a
			// skipped item count is actually stored, and only for BACKUP jobs.
			if (backupObject.getSkippedItemCount() != null && Job.TYPE.BACKUP.equals(jes.getJob().getType())) {
				jes = gr.reattach(jes);
				jes.setSkippedItemsCount(backupObject.getSkippedItemCount());
				gr.save(jes);
			}
		} catch (Throwable t) {
			throw new JobRunnerException(t);
		}

		// Job name update errors are only logged, while applyEditChanges throws when no target vid
		// was stored.
		updateJobNameInBackupObject(sourceObject);
		applyEditChanges(sourceObject, srcInfo);
	}

	/**
	 * All four must hold: a backup object and savepoint exist, the repository supports immutable
	 * object lock, and the backup object is not a child.
	 */
	private boolean canSetImmutableSavePoint(BackupRepository targetStorage, BackupObject backupObject, Savepoint savepoint) {
		return (backupObject != null && savepoint != null && targetStorage.isImmutableObjectLockSupported() && !backupObject.isChild());
	}

	/**
	 * Does nothing when there is neither a date nor a positive count. Failures from the backup
	 * service are logged and swallowed, so a failed lock does not fail the accounting.
	 */
	private void setImmutableSavepoint(BackupObject backupObject, Savepoint savepoint, int keepImmutableSavepointCount, DateTime sourceSavepointImmutableDate) {
		try {
			if (sourceSavepointImmutableDate == null && keepImmutableSavepointCount <= 0) {
				return;
			}
			SetImmutableSavepointRequest setImmutableSavepointRequest = new SetImmutableSavepointRequest(backupObject, savepoint, keepImmutableSavepointCount, sourceSavepointImmutableDate);
			backupService.setImmutableSavepointObject(setImmutableSavepointRequest);
		} catch (Exception ex) {
			alerter.error(ex);
		}
	}

	/**
	 * Tape variant: accounts the plugin result against the given cartridge. Every plugin savepoint
	 * gets isLast as its last flag, and an explicit false also sets its type to UNKNOWN; null
	 * leaves the type as reported. The target vid is updated only when a new backup object was
	 * created. Unlike the disk variant, the job name in the backup object is not updated here.
	 */
	public void analyzeBackupObjectTarget(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped,
			TapeCartridge targetCartridge, Boolean isLast, JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Integer customKeepSavepointCount) throws JobRunnerException {

		// checks if there is a valid bo, do account and fill target vid
		AbstractPluginBackupObject backupObject = getTargetPluginBackupObject(runDataCopyResponse, srcInfo, wasStopped);
		if (backupObject == null) {
			return;
		}

		sourceObject = gr.reattach(sourceObject);

		try {
			backupObject.getSavepoints().forEach(psp -> {
				psp.setLast(isLast);
				if (isLast != null && !isLast) {
					psp.setType(RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN);
				}
			});
			// Try to resolve target backup object, if we updating it
			BackupObject targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

			// Stays null when the backup object already exists, so the stored target vid is then
			// left as it is.
			AccountTapeBackupObjectResponse response = null;
			if (targetItem == null) { // trivial, no BO found, we need to add it
				AccountTapeBackupObjectRequest request = AccountTapeBackupObjectRequest.createRequest(backupObject, targetCartridge);
				response = tapeBackupService.accountBackupObject(request);

			} else {
				// existing backup object: account every savepoint reported by the plugin
				for (AbstractPluginSavepoint psp : backupObject.getSavepoints()) {
					AccountTapeBackupObjectSavepointRequest request = AccountTapeBackupObjectSavepointRequest.createRequest(targetCartridge, targetItem, psp);
					tapeBackupService.accountBackupObjectSavepoint(request);
				}
			}
			if (response != null) {
				sourceObject.setTargetVid(InventoryTypeService.toVid(response.getBo()));
				gr.save(sourceObject);
			}
			// Custom retention applies only when both type and count are given and the count is
			// positive. The newest savepoint by creation time gets an expiration date computed
			// from its creation time, and job retention is turned off for it.
			if (customKeepSavepointCount != null && customKeepSavepointType != null && customKeepSavepointCount > 0) {
				BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());

				// get the last savepoint and set retention date
				Savepoint sp = gr.getSingleByAttribute(Savepoint.class, Restriction.desc("created").max(1), "backupObjectSavepointId", bo.getId());
				DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(sp.getCreated(), customKeepSavepointType, customKeepSavepointCount);
				sp.setExpirationDate(expired);
				sp.setUseJobRetention(false);
				gr.save(sp);
			}
		} catch (Throwable t) {
			throw new JobRunnerException(t);
		}

		applyEditChanges(sourceObject, srcInfo);
	}

	/**
	 * Extracts the plugin backup object from the last reported job state. It returns null when
	 * there is no state, when the state is of an unknown type (with a warning), or when the backup
	 * object or its single savepoint is missing on a stopped run. A missing object or a savepoint
	 * count other than one on a run that was not stopped throws JobRunnerException.
	 */
	private AbstractPluginBackupObject getTargetPluginBackupObject(RunDataCopyResponse runDataCopyResponse, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
		JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
		if (lastJobState == null) { // no job state reported by the plugin
			return null;
		}

		final AbstractPluginBackupObject backupObject;
		if (lastJobState instanceof VmBackupFinishedJobStateInfo) {
			backupObject = ((VmBackupFinishedJobStateInfo) lastJobState).getBackupObject();
		} else if (lastJobState instanceof BackupCopyFinishedJobStateInfo) {
			backupObject = ((BackupCopyFinishedJobStateInfo) lastJobState).getBackupObject();
		} else {
			alerter.l7warn("services.jobrunner.jo.action.backup.no.valid.response", srcInfo.getName());
			return null;
		}

		if (backupObject == null) {
			if (wasStopped) {
				// no bo from plugins, but stop source object is valid
				return null;
			} else {
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.bo1", srcInfo.getName()));
			}
		}

		// Exactly one savepoint is required; a null list, an empty list and a list of two all fail
		// the same way.
		if (backupObject.getSavepoints() == null || backupObject.getSavepoints().size() != 1) {
			if (wasStopped) {
				// no sp from plugins, but stop source object is valid
				return null;
			} else {
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.sp", srcInfo.getName()));
			}
		}
		// Child information is filled in only on the success path, before the object is accounted.
		updateChildBackupObjectInfo(srcInfo, backupObject);
		return backupObject;
	}

	/**
	 * Copies the child flag from the source info. For a non-child backup object, it collects the
	 * child backup object UUIDs that the hypervisor integration finds in each plugin savepoint.
	 * The HashSet removes duplicates across savepoints, and the list is replaced even when it ends
	 * up empty.
	 */
	private void updateChildBackupObjectInfo(SourceObjectInfo srcInfo, AbstractPluginBackupObject backupObject) {
		backupObject.setIsChild(srcInfo.getIsChild());

		SavepointProcessingIntegration integration =
			integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(srcInfo.getHvType());

		if(!backupObject.getIsChild()) {
			Set<String> childBackupObjectUuids = new HashSet<>();
			for(AbstractPluginSavepoint savepoint : backupObject.getSavepoints()) {
				List<String> savepointChildBackupObjectUuids = integration.getChildBackupObjectUuidsFromPluginSavepoint(savepoint);
				if(savepointChildBackupObjectUuids != null && !savepointChildBackupObjectUuids.isEmpty()) {
					childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
				}
			}
			backupObject.setChildBackupObjectUuids(new ArrayList<>(childBackupObjectUuids));
		}
	}

	/**
	 * Any error is logged and not rethrown, so a failed name update does not fail a run that has
	 * already been accounted.
	 */
	private void updateJobNameInBackupObject(SourceObject sourceObject) {
		try {
			BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
			if (bo != null) {
				backupService.updateJobNameAndJobUuid(bo);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Requires a target vid on the source object and throws JobRunnerException without one. The
	 * reattach, apply and save run together inside a single write closure, and errors there are
	 * also wrapped in JobRunnerException.
	 */
	private void applyEditChanges(SourceObject sourceObject, SourceObjectInfo srcInfo) throws JobRunnerException {
		if (sourceObject.getTargetVid() != null) {
			try {
				SourceObject finalSourceObject = sourceObject;
				gr.write(() -> {
					SourceObject so = gr.reattach(finalSourceObject);
					so.applyEditChanges();
					gr.save(so);
				});
			} catch (Exception e) {
				throw new JobRunnerException(e);
			}
		} else {
			throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.no.bo2", srcInfo.getName()));
		}
	}

	/**
	 * Takes the GENERIC_TASK load of the first holder that has one as the disk count, and throws
	 * when no holder has it or it is 0. After a generic transporter error the count is capped: at
	 * 2 while retryCounter is at most 1, and at 1 after that. Example: load 5 gives 5 with no
	 * error, 2 on retry 1 and 1 on retry 2. retryCounter is unboxed only when the error flag is
	 * set.
	 */
	public Integer determineProcessedDiskCount(boolean genericTransporterErrorEncountered, Map<Long, LoadDetailsHolder> allocatedLoad, Integer retryCounter) {
		Integer disksToProcess = 0;
		for (LoadDetailsHolder loadHolder : allocatedLoad.values()) {
			if (loadHolder.hasLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK)) {
				disksToProcess = loadHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
				break;
			}
		}

		if (disksToProcess == 0) {
			throw new FeatureNotSupportedException("disksToProcess=0");
		}

		// after a generic transporter error reduce the amount of disks to process
		if (genericTransporterErrorEncountered) {
			// first retry: at most 2 disks
			if (retryCounter <= 1) {
				disksToProcess = Math.min(disksToProcess, 2);
			}
			// later retries: a single disk
			else {
				disksToProcess = Math.min(disksToProcess, 1);
			}
		}

		return disksToProcess;
	}

	/**
	 * Returns true only when the plugin reported a missing source disk on a run that was not
	 * stopped and the VM's inventory refresh completed. A stopped run, another reason or a failed
	 * refresh returns false, and a refresh failure is logged.
	 */
	public boolean detectInvalidDiskMappingError(SourceObjectInfo srcInfo, RunDataCopyResponse runDataCopyResponse, StopListener stopListener) {
		if (JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(runDataCopyResponse.getResult())) {
			return false;
		}
		if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.SOURCE_DISK_MISSING)) {
			alerter.l7info("hyperv.services.jobrunner.jo.action.source.disk.missing");

			try {
				VirtualMachine vm = InventoryUtils.get(gr, srcInfo.getVid());
				hypervisorDiscoveryService.refresh(vm, stopListener);
				return true;
			} catch (Exception e) {
				alerter.error(e);
			}
		}
		return false;
	}

	/**
	 * Reads the job's keep-immutable count through the reattached source object inside a read
	 * closure. Both a null option and any failure give 0, which makes setImmutableSavepoint do
	 * nothing unless a source date is given.
	 */
	private int getImmutableDayCount(SourceObject sourceObject) {
		int immutableDayCount = 0;
		try {

			JobOptions jobOptions = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					SourceObject localJobObject = gr.reattach(sourceObject);
					JobOptions localJobOptions = localJobObject.getJob().getJobOptions();
					return (T) localJobOptions;
				}
			});

			immutableDayCount = jobOptions.getKeepImmutableCount() != null ? jobOptions.getKeepImmutableCount() : 0;

		} catch (Exception e) {
			alerter.error(e);
		}

		return immutableDayCount;
	}

	/**
	 * The setting defaults to false, and each call that finds it true logs a notice, so one is
	 * logged per new disk it affects.
	 */
	private boolean shouldSkipNewDisk() {
		boolean value = settingsService.getBooleanValue("system.job.ict.skip.new.disk", false);
		if (value) {
			alerter.l7info("services.job.ict.skip.new.disk");
		}
		return value;
	}

	/**
	 * Reads the block size setting; no default is given here.
	 */
	public Integer getBlockSize() {
		return settingsService.getIntegerValue("system.job.block.size");
	}
}
