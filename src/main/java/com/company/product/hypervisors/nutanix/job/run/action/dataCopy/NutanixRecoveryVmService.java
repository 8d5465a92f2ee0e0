/*
 * Builds the plugin request for one Nutanix VM recovery run. It converts the source VM's discovery
 * item into plugin host info, selects the savepoint named by the savepoint vid, and optionally
 * derives a vNIC mapping from the job's network mapping, then puts all of it into a
 * VmRecoveryJobImpl. That job is wrapped into one ExecuteJobRequest together with the caller's
 * progress, custom state and stop listeners and a volatile-object listener, event listener and
 * lock service built here. An override also answers whether a job state is the plugin's
 * finished-recovery state.
 */
package com.company.product.hypervisors.nutanix.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobPluginEventListener;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobVolatileObjectListener;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 
 * Service to perform recovery Vm job using recovered Vm name, savepoint identifier and mapping objects
 *
 */
@Service
public class NutanixRecoveryVmService extends AbstractRecoveryVmService {

	@Autowired
	private NutanixPluginDtoHelperService pluginDtoHelperService;

	@Autowired
	private NetworkService networkService;

	@Autowired
	@Qualifier("NutanixRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;

	@Override
	protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
		// True only for VmRecoveryFinishedJobStateInfo or its subclasses; a null state gives
		// false, because instanceof never matches null.
		return jobState instanceof VmRecoveryFinishedJobStateInfo;
	}

	/**
	 * sourceItem is the VM whose savepoint is restored and whose discovery item supplies host info
	 * and target networks; sourceItemOfReplicationJob is read only for network mapping and may be
	 * null, which leaves the mapping empty.
	 */
	public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, DateTime startTime, JobExecution jobExecution, SourceObject sourceObject, VirtualMachine sourceItem, String savePointVid,
			String targetName, VirtualMachine sourceItemOfReplicationJob, boolean isNetworkTestMode, JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener)
			throws Exception {
		sourceObject = gr.reattach(sourceObject);
		jobExecution = gr.reattach(jobExecution);
		// The name, options, timezone and lock owner of the plugin request all come from this job.
		Job job = jobExecution.getJob();
		//Create plugin call job object
		VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl();
		//Prepare source host information to pass into plugin
		NutanixDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
		// The host info sent to the plugin comes from the same discovery item that is later used
		// to look up target networks and is bound to the volatile-object listener.
		NutanixHypervisorHostInfo sourceHostInfo = pluginDtoHelperService.toPluginType(sourceDi);
		// fromVid turns the savepoint vid into a pair whose Long half is passed as the savepoint
		// id; when the pair is null, null is passed and selectSavepoint chooses for the source VM.
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
		//Prepare mapping information to pass into plugin
		Map<String, String> vnicMapping = Collections.emptyMap();
		// A vNIC mapping is built only when the job's network mapping mode is ALWAYS and a
		// replication source VM was given; in every other case the plugin receives an empty map,
		// e.g. mode ALWAYS with a null replication source still gives an empty mapping.
		if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode()) && sourceItemOfReplicationJob != null) {//we need to extract and repair or validate network mapping
			// The candidate target networks belong to the recovery source VM's discovery item, not
			// to the replication source VM.
			List<Network> availableTargetNetworks = this.networkService.getByDiscoveryItem(sourceItem.getDiscoveryItem());
			// Test mode selects the test-run variant of the failover mapping; both variants take
			// the same options, replication source, source object, resolver and network list.
			if (isNetworkTestMode) {
				vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver,
						availableTargetNetworks);
			} else {
				vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
			}
		}
		VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping);
		// The start time is shifted into the job's resolved timezone, and this shifted value feeds
		// both the start date field and the English string built with timestamp format 10.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		//Set all information in job object for the plugin request
		pluginJob.setName(job.getName()).setUuid(UUID.randomUUID().toString()).setJobStartDate(jobStart).setSourceHostInfo(sourceHostInfo)
				.setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName())).setMappingInfo(mappingInfo).setTargetVmName(targetName)
				.setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
				.setLastSavepointUuid(sourceItem.getLastSavepointUuid()).setPowerVmOn(false)//TODO: do not hardcoded, use value obtained from plugin based on hypervisor default
				.setGenerateMac(false).setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()));
		// The plugin job carries the custom state stored on the source object.
		pluginJob.setCustomState(sourceObject.getCustomState());
		//add listeners and state info
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		NutanixJobVolatileObjectListener vol = new NutanixJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, null, null, activity);
		PluginEventListener jel = new NutanixJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, sourceObject, null, null,
				targetName);
		// Locks taken through this service are owned by the job and tagged with the recovery-run
		// reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
		// The caller's listeners are attached unchanged next to the three built here; the request
		// is only returned, not executed.
		return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener).setCustomStateListener(customStateListener).setJobVolatileObjectListener(vol).setJobStopListener(stopListener)
				.setJobEventListener(jel).setLockService(pluginLockService);
	}

}
