/*
 * Builds the ExecuteJobRequest that drives a plugin VM recovery job for one source object: source
 * host info, savepoint, NIC mapping, job metadata, listeners and a lock service. For real-time
 * replica failover jobs it also locates the journal service transporter and requires the replica
 * VM to be powered off. It then picks either a recovery point or the latest journal extent, takes
 * an exclusive lock on that transporter and sets it as the source transporter. Failures on that
 * path raise an alarm event first and then throw an Exception that carries only localized or
 * original message text. Fields such as gr, alerter, savepointService and lockService come from
 * AbstractRecoveryVmService.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf1;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf2;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf5;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareRecoveryVmService extends AbstractRecoveryVmService {
	
	@Autowired
	private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
	
	@Autowired
	@Qualifier("VmwareRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;
	
	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private JobService jobService;
	
	@Autowired
	protected VmwareTransporterVmResolver vmwareTransporterVmResolver;
	
	@Override
	protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
		return jobState instanceof VmRecoveryFinishedJobStateInfo;
	}
	
	public ExecuteJobRequest preparePluginCall(
			EventConstants.ACTIVITY activity,
			DateTime startTime,
			JobExecution jobExecution,
			SourceObject sourceObject,
			VirtualMachine sourceItem,
			String savePointVid,
			String targetName, 
			VirtualMachine sourceItemOfReplicationJob,
			boolean isNetworkTestMode,
			JobProgressListener progressListener,
			JobCustomStateListener customStateListener,
			JobStopListener stopListener
			) throws Exception {

		// Both arguments are replaced by the instances returned from gr.reattach, and every later
		// read uses those instances.
		sourceObject = gr.reattach(sourceObject);
		jobExecution = gr.reattach(jobExecution);
		
		Job job = jobExecution.getJob();
		VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl();
	
		//
		// 1. Source host info
		//
		VmwareDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
		VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);
	
		//
		// 3. SP info
		//
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
		// A savepoint VID that fromVid cannot parse gives a null pair, and a null savepoint id is
		// then passed to the selection.
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
		
		// 4. Mapping info
		Map<String, String> vnicMapping = Collections.emptyMap();
		// A NIC mapping is built only when the job's network mapping mode is ALWAYS and the source
		// item of the replication job is given; otherwise the plugin gets an empty map. Target
		// networks are read from the host of sourceItem.
		if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode()) && sourceItemOfReplicationJob != null) {
			List<Network> availableTargetNetworks = networkService.getNetworks(sourceItem.getHost());
			if(isNetworkTestMode) {
				vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
			} else {
				vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(job.getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
			}		
		}
		VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping);
		
		//
		// 5. Create job request
		//
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		// Each call gets a fresh random UUID. The start date is shifted to the job's timezone
		// before it is both stored and formatted in English.
		pluginJob.setName(job.getName())
			.setUuid(UUID.randomUUID().toString())
			.setJobStartDate(jobStart)
			.setSourceHostInfo(sourceHostInfo)
			.setSourceVm(new JobObjectInfo(sourceItem.getMorId(), sourceItem.getName()))
			.setMappingInfo(mappingInfo)
			.setTargetVmName(targetName)
			.setSourceSavepointIdentifier(spSelectionResult.getSavepoint() != null ? spSelectionResult.getSavepoint().getUuid() : null)
			.setLastSavepointUuid(sourceItem.getLastSavepointUuid())
			.setPowerVmOn(false)
			.setGenerateMac(false)
			.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()));

		TransporterHost sourceTransporterHost = null;
		// Only failover jobs for real-time replicas take this branch; other job types keep
		// sourceTransporterHost null and set no journal fields.
		if(job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER) {
			RealtimeRecoveryPoint realtimeRecoveryPoint = sourceObject.getSelectedRealtimeRecoveryPoint();
			boolean removeJournalDisks = job.getJobOptions().getRemoveJournalDisks();
			Long time = realtimeRecoveryPoint == null ? null : realtimeRecoveryPoint.getTime();
			TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(sourceObject.getSourceVid());
			String journalServiceHost = journalServiceTransporter == null ? null : journalServiceTransporter.getHost();
			// A missing journal host stops the run with an internal-error alarm before any power
			// check, query or lock happens.
			if(journalServiceHost == null) {
				String reason = Lang.get("service.realtime.replication.selected.transporter.not.found");
				alarmInternalError(job, sourceObject, reason);
				throw new Exception(reason);
			} else {
				sourceTransporterHost = journalServiceTransporter;
			}
			// The power-state check is skipped when the source object has no target VID.
			if(sourceObject.getTargetVid() != null) {
				checkReplicaVmPowerOn(sourceObject);
			}
			// The helper throws when a time is selected and no points come back. So past this
			// call, a non-null time always comes with a non-empty list.
			List<RealtimeRecoveryPointDto> realtimeRecoveryPoints = getRealtimeRecoveryPointDtos(job, sourceObject, time, journalServiceTransporter);
			// With no selected time and no points, the latest journal extent is used. Otherwise
			// the last element of the list wins. For example, time null with points [p1, p2, p3]
			// gives p3's time and extent id.
			if(time == null && (realtimeRecoveryPoints == null || realtimeRecoveryPoints.isEmpty())) {
				JournalExtent latestJournalExtent = null; 
				try {
					latestJournalExtent = jobService.getLatestJournalExtent(journalServiceHost, sourceObject.getSourceVid());
				} catch (Throwable t) {
					handleError(job, sourceObject, journalServiceTransporter, t);
				}
				// On this path the selected time stays null, and the extent's own time is passed
				// separately.
				pluginJob.setSelectedTime(null).setJournalExtentId(latestJournalExtent.getId())
					.setJournalExtentTime(latestJournalExtent.getTime());
			} else {
				RealtimeRecoveryPointDto latestRealtimeRecoveryPoint = realtimeRecoveryPoints.get(realtimeRecoveryPoints.size() - 1);
				// The recovery point's integer journal extent id is turned into the string form
				// the plugin job expects.
				pluginJob.setSelectedTime(latestRealtimeRecoveryPoint.getTime()).setJournalExtentId(Integer.toString(latestRealtimeRecoveryPoint.getJournalExtentId()));
			}
			pluginJob.setRemoveJournalDisks(removeJournalDisks);
			pluginJob.setRealtimeReplicaFailover(true);
			// The journal service host is sent together with a fixed numeric value.
			pluginJob.setJournalServiceHostInfo(new RealtimeReplicationHostInfo(journalServiceHost, 33089));
			// The journal service transporter is locked exclusively for the failover run. The lock
			// object is handed to the plugin job rather than acquired here.
			pluginJob.setTargetTransporterLock(
					TransporterExclusiveLock.createLock(
							lockService, 
							journalServiceTransporter, 
							LockingConstants.LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN
					)
			);

			// The journal service transporter also acts as the plugin's source transporter,
			// described by the host info and VM resolved for it against the source discovery item.
			ResolveTransporterVmResponse targetTransporterVmResponse = vmwareTransporterVmResolver.resolveTransporterVm(sourceDi, journalServiceTransporter);
			VmwareTransporterHostInfo targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(
					journalServiceTransporter, 
					targetTransporterVmResponse.getHostInfo(),
					targetTransporterVmResponse.getVirtualMachine()
			);
			pluginJob.setSourceTransporter(targetTransporterInfo);

		}
		// The source object's custom state is passed on for every job type, not only failovers.
		pluginJob.setCustomState(sourceObject.getCustomState());
		
		//
		// 6. Job listeners
		//
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		
		VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi, null, null, null, activity);
		
		// sourceTransporterHost is null here unless the failover branch set it.
		PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, 
				alerter, accountInfo, job, jobExecution, sourceObject, sourceTransporterHost, null, targetName);

		// This lock service is owned by the job with the RECOVERY_JOB_RUN reason, separate from
		// the failover transporter lock set above.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, 
				LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
		
		//
		// 7. Finish
		//
		return new ExecuteJobRequest()
				.setJob(pluginJob)
				.setJobProgressListener(progressListener)
				.setCustomStateListener(customStateListener)
				.setJobVolatileObjectListener(vol)
				.setJobStopListener(stopListener)
				.setJobEventListener(jel)
				.setLockService(pluginLockService)
		;
	}
	
	/**
	 * Queries the journal service on the transporter's host for recovery points of the source VM,
	 * passing the same time value twice along with three fixed numbers. Any failure goes through
	 * handleError and therefore throws. When no time is given, the result may be null or empty and
	 * the caller handles that case.
	 */
	private List<RealtimeRecoveryPointDto> getRealtimeRecoveryPointDtos(
			Job job, 
			SourceObject sourceObject,
			Long time,
			TransporterHost journalServiceTransporter) throws Exception {
		List<RealtimeRecoveryPointDto> realtimeRecoveryPoints = null;
		
		try {
			RealtimeRecoveryPointResponseDto realtimeRecoveryResponsePoint = jobService.getRealtimeRecoveryPoints(
					journalServiceTransporter.getHost(), 
					sourceObject.getSourceVid(), 
					time,
					time,
					0,
					100,
					1
			);
			realtimeRecoveryPoints = realtimeRecoveryResponsePoint.getRealtimeRecoveryPointDtoList();
		} catch(Throwable t) {
			handleError(job, sourceObject, journalServiceTransporter, t);
		}
		// A selected point that no longer exists ends the run with the RTRF1 alarm and its
		// localized message.
		if(time != null && (realtimeRecoveryPoints == null || realtimeRecoveryPoints.size() == 0)) {
			BasicEvent event = new EventRtrf1(sourceObject.getName());
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf1.recovery.point.not.available.text"));
		}
		
		return realtimeRecoveryPoints;
	}

	/**
	 * Logs the throwable and unwraps its root cause to choose which alarm to raise. Every path
	 * throws a new Exception built only from message text, so callers never continue after it
	 * returns.
	 */
	private void handleError(Job job, SourceObject sourceObject, TransporterHost journalServiceTransporter, Throwable t) throws Exception {
		alerter.error(t);
		Throwable rootCause = Utils.getRootCause(t);
		if(rootCause instanceof RealtimeReplicationJobException) {
			RealtimeReplicationJobException ex = (RealtimeReplicationJobException) rootCause;
			switch(ex.getApiError()) {
				// All three connection failures share the RTRF3 alarm and message.
				case CONNECTION_TIMEOUT:
				case CONNECTION_REFUSED:
				case CONNECTION_ERROR:
					BasicEvent event = new EventRtrf3(sourceObject.getName());
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf3.journal.service.not.established.text"));
				// Running out of SCSI controller slots raises RTRF5, which also names the job and
				// the journal service transporter.
				case API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED:
					event = new EventRtrf5(job, sourceObject.getName(), journalServiceTransporter);
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf5.text"));
				// Other API errors are reported as internal errors with the exception's own
				// message.
				default:
					String reason = ex.getMessage();
					alarmInternalError(job, sourceObject, reason);
					throw new Exception(reason);
			}
		}
		// Throwables whose root cause is not a RealtimeReplicationJobException get the same
		// internal-error handling, using the outer throwable's message.
		alarmInternalError(job, sourceObject, t.getMessage());
		throw new Exception(t.getMessage());
	}

	/**
	 * Raises EventError18 for the source VM with the given reason. The source item is cast to
	 * VirtualMachine to get its hypervisor type. The activity is always described as real-time
	 * replica failover.
	 */
	private void alarmInternalError(Job job, SourceObject sourceObject, String reason) {
		Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
		JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER, ((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());
		BasicEvent event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
		alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
	}
	
	/**
	 * Reads the replica's live power state through a VmwareService opened on the replica's own
	 * host. Any state other than POWERED_OFF, including suspended, raises the RTRF2 alarm and
	 * throws.
	 */
	private void checkReplicaVmPowerOn(SourceObject sourceObject) throws Exception {
		
		VirtualMachine replicateItem = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
		VmwareDiscoveryItem replicateDi = replicateItem.getDiscoveryItem();
		VmwareHypervisorHostInfo replicateHostInfo = vmwarePluginDtoHelperService.toPluginType(replicateDi);
		VmwareService vmwareService = new VmwareService(replicateHostInfo);
		
		// The replica VM must be powered off before failover
		if(Vm.newObject(replicateItem.getMorId(), vmwareService).getRuntime().getPowerState() != VirtualMachinePowerState.POWERED_OFF) {
			BasicEvent event = new EventRtrf2(replicateItem.getName());
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf2.replica.power.on.text"));
		}
	}
}
