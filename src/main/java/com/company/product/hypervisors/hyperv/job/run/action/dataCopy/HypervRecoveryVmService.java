/*
 * Builds the plugin request for recovering one Hyper-V VM from a savepoint. It first refreshes the
 * persistent source object and execution, then resolves the source host, the savepoint and, when
 * the job asks for it, a NIC mapping to networks on the source host. From these it fills a
 * VmRecoveryJobImpl. Listeners and a lock service bound to the job and a system account are
 * attached, and the request is returned without being executed. The instanceof override tells the
 * inherited recovery processing which plugin state marks a finished VM recovery.
 */
package com.company.product.hypervisors.hyperv.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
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

@Service
public class HypervRecoveryVmService extends AbstractRecoveryVmService {
    @Autowired
    private HypervPluginDtoHelperService hypervPluginDtoHelperService;
    @Autowired
    private NetworkService networkService;
    /**
     * The Hyper-V specific resolver, handed to the NIC-mapping builders below.
     */
    @Autowired
    @Qualifier("HypervRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    @Override
    protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
        // True only for the Hyper-V finished-recovery state type; any other JobStateInfo,
        // including null, gives false.
        return jobState instanceof VmRecoveryFinishedJobStateInfo;
    }

    public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, DateTime startTime,
                                               JobExecution jobExecution,
                                               SourceObject sourceObject, VirtualMachine sourceItem, String
                                                       savePointVid, String targetName, VirtualMachine
                                                       sourceItemOfReplicationJob, boolean isNetworkTestMode,
                                               JobProgressListener progressListener, JobCustomStateListener
                                                       customStateListener, JobStopListener stopListener) throws
            Exception {
        /// reattach
        sourceObject = gr.reattach(sourceObject);
        // Both parameters are reassigned to the returned instances, so every later read of job
        // options, custom state and the job uses them.
        jobExecution = gr.reattach(jobExecution);

        Job job = jobExecution.getJob();
        VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl();

        final HypervDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        final HypervHost sourceHost = sourceItem.getHost();
        // Host connection info for the plugin is derived from the source VM's discovery item and
        // host.
        final HypervHypervisorHostInfo sourceHostInfo = hypervPluginDtoHelperService.toPluginType(sourceDi, sourceHost);

        Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
        // If the vid does not parse, a null savepoint id is passed on instead of failing here.
        SavepointSelectionResponse spSelectionResult = 
            savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        // Stays empty unless the mapping mode is ALWAYS and a replication-job source VM is given;
        // the plugin then receives an empty vNIC mapping.
        Map<String, String> vnicMapping = Collections.emptyMap();
        if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())) {
            if (sourceItemOfReplicationJob != null) {
                // The candidate target networks are those on the source host, since recovery
                // targets that host.
                List<Network> availableTargetNetworks = networkService.getByHost(sourceHost);
                // Network test mode uses the test-mode variant of the mapping builder, with the
                // same inputs otherwise.
                if (isNetworkTestMode) {
                    vnicMapping = dataCopyProcessingService
                        .createNicMappingFromNetworkMappingForFailoverJobInTestMode(job.getJobOptions(),
                        sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
                } else {
                    vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(job
                        .getJobOptions(), sourceItemOfReplicationJob, sourceObject, mappingResolver,
                        availableTargetNetworks);
                }
            }
        }
        VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping);

        // Start time is converted to the job's timezone, and that one value feeds both the start
        // date and its English formatted form.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // Each call gets a fresh random UUID; the recovered VM is not powered on and no new MAC is
        // generated.
        pluginJob
            .setName(job.getName())
            .setUuid(UUID.randomUUID().toString())
            .setJobStartDate(jobStart)
            .setSourceHostInfo(sourceHostInfo)
            .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
            .setMappingInfo(mappingInfo)
            .setTargetVmName(targetName)
            .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
            .setLastSavepointUuid(sourceItem.getLastSavepointUuid())
            .setPowerVmOn(false)
            .setGenerateMac(false)
            .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()));
        // Copies the source object's custom state into the plugin job.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // setup the listeners
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The volatile-object listener runs as the system account, scoped to the job, source
        // discovery item and source host, with the other scope arguments null.
        HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(volatileObjectService, gr,
                runAsService, accountInfo, job, sourceDi, null, null, null, sourceHost, null, null, null, activity);
        // Plugin events are reported as job-execution events for this activity, tied to the job,
        // execution, source object and target name.
        PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
                integrationLocatorService, alerter, accountInfo, job, jobExecution, sourceObject, null, null, targetName);
        // Locks taken by the plugin are owned by the job and carry the RECOVERY_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        // The caller's progress, custom-state and stop listeners are passed through unchanged next
        // to the listeners built here.
        return new ExecuteJobRequest()
            .setJob(pluginJob)
            .setJobProgressListener(progressListener)
            .setCustomStateListener(customStateListener)
            .setJobVolatileObjectListener(vol)
            .setJobStopListener(stopListener)
            .setJobEventListener(jel)
            .setLockService(pluginLockService);
    }
}
