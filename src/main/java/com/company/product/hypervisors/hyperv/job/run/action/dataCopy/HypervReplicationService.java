/*
 * Builds the requests that start a Hyper-V replication plugin job and records the outcome once
 * that job has finished. Two preparation methods gather host, transporter, disk and network
 * mappings, encryption and timing settings into a plugin job, then wrap it with listeners and a
 * lock service in an ExecuteJobRequest. One method starts from a live source VM and the other from
 * a backup object. After the run, analyzeTargetObject reads the last plugin job state, accounts
 * the replica VM and its savepoints in discovery, stores the replica's id on the source object and
 * returns the savepoint UUIDs. applyTargetToLastPluginJob copies the replica VM recorded on a
 * source object back into a plugin job.
 */
package com.company.product.hypervisors.hyperv.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.ReplicationMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.nakivo.nbr.controller.hyperv.replication.VmReplicationFinishedJobStateInfoImpl;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Injected fields and the inherited services (gr, alerter, dataCopyProcessingService and others)
 * are the only state; no per-run data is kept between calls.
 */
@Service
public class HypervReplicationService extends AbstractReplicationService {
  
  /**
   * Used only by the backup-based preparation, to choose the savepoint that the disk and NIC
   * mappings are built from.
   */
  @Autowired
  private SavepointService savepointService;

  /**
   * Used after a run to account the replica VM and its savepoints.
   */
  @Autowired
  private HypervDiscoveryService hypervDiscoveryService;

  /**
   * Converts discovery items and hosts into the plugin's host-info types for the source, target
   * and replica hosts.
   */
  @Autowired
  private HypervPluginDtoHelperService hypervPluginDtoHelperService;
  
  /**
   * The qualifier selects the bean registered under that name; this resolver feeds every disk, NIC
   * and config-storage mapping built below.
   */
  @Autowired
  @Qualifier("HypervReplicationMappingResolver")
  private ReplicationMappingResolver mappingResolver;

  /**
   * Used only to list the networks of the target host for NIC mapping.
   */
  @Autowired
  private NetworkService networkService;

  /**
   * Returns null when there is no plugin state, when the state is not a finished replication, or
   * when a stopped run produced no replica. Otherwise it returns the savepoint UUIDs, or null when
   * none were reported. It throws when a replica is missing on a run that was not stopped, or when
   * no target vid exists after accounting.
   */
  @Override
  public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, SourceObject sourceObject,
      SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
    // Set only once savepoints have been accounted; it is otherwise returned as null.
    String[] savePointUuidList = null;
    // analyze plugin job state
    JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

    // Any other kind of state falls through and the method returns null.
    if (lastJobState != null) {
      // analyze vm replication finished job state
      if (lastJobState instanceof VmReplicationFinishedJobStateInfo) {
        // Held in a final local so that the anonymous closure below can read the replica
        // identifier.
        final VmReplicationFinishedJobStateInfoImpl finishedJob = (VmReplicationFinishedJobStateInfoImpl) lastJobState;

        // A finished state with no replica VM is an error unless the run was stopped.
        if (finishedJob.getReplicaVm() == null) {
          // For a stopped run that left no replica, the caller gets null instead of an exception.
          if (wasStopped) {
            return null;
          }
          throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.replication.no.vm2", new Object[] {srcInfo.getName()}));
        }        

        // The returned instance replaces the parameter; all later reads and saves go through it.
        sourceObject = gr.reattach(sourceObject);
        try {
          // Captured as final for use inside the closure.
          final String targetVid = sourceObject.getTargetLuVid();

          // The request is built inside readAndReturn. The closure looks up the target host by
          // targetLuVid, casts it both to DiscoveryItemAware and to HypervHost, and builds a
          // Msvm_ComputerSystem model from the replica's identifier.
          AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
              // The target host entry must implement both DiscoveryItemAware and HypervHost, or
              // one of the casts fails.
              DiscoveryItemAware<HypervDiscoveryItem> targetLu =
                  (DiscoveryItemAware<HypervDiscoveryItem>) InventoryUtils.getExisting(gr, targetVid);
              HypervDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();

              JobObjectInfo joi = finishedJob.getReplicaVm();
              Msvm_ComputerSystem hypervVm =
                  HypervUtils.createVm(joi.getIdentifier(), gr, (HypervHost) targetLu);
              return (T) new AccountVirtualMachineRequest(hypervVm, discoveryItem,
                  (HypervHost) targetLu);
            }
          });

          // This is the replica already on record; it is null on a first run, before any target
          // vid has been saved.
          VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
          
          try {
            // When accounting returns a VM, the source object's target vid is rewritten to that VM
            // and saved, and that VM replaces the previously recorded one.
            AccountVirtualMachineResponse accountResponse = hypervDiscoveryService.accountVirtualMachine(accountRequest);
            
            VirtualMachine updatedVm = accountResponse.getVm();
            if (updatedVm != null) {
              updatedVm = gr.reattach(updatedVm);
              sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
              gr.save(sourceObject);
              
              targetItem = updatedVm;
            }
          } catch(HypervDiscoveryServiceException e) {
            // A discovery failure is fatal only when no replica was on record. Example: on a later
            // run that already has a replica, a failed accountVirtualMachine is reported through
            // alerter.error and the stored VM is used.
            if (targetItem == null) {
              throw e;
            }
            alerter.error(e);
          }

          // Savepoints are accounted only when both a replica item and savepoint UUIDs exist.
          // Otherwise savePointUuidList stays null.
          if (targetItem != null && finishedJob.getSavepointUuid() != null) {
            targetItem.setIsReplica( true);
            gr.save(targetItem);
            // The snapshot creation time, when reported, replaces the run start time as the time
            // recorded for the savepoints.
            if (finishedJob.getCreatedSnapshotTime() != null ) {
              executionStartTime = finishedJob.getCreatedSnapshotTime();
            }
            AccountSavepointsRequest request = new AccountSavepointsRequest(targetItem, finishedJob.getSavepointUuid(), executionStartTime);
            hypervDiscoveryService.accountSavepoints(request);
            // This array is the method's result.
            savePointUuidList = finishedJob.getSavepointUuid();
            // reset data consistency check flag
            if (sourceObject.getDataConsistencyCheckEnabled() != null
                && sourceObject.getDataConsistencyCheckEnabled()) {
              // The consistency check is cleared after savepoints are accounted. Because
              // prepareReplicationPluginCall derives checkSkipUnusedBlocks from this flag, the
              // check is requested only on the next run after it is enabled.
              sourceObject.setDataConsistencyCheckEnabled(false);
              gr.save(sourceObject);
            }
          }

        } catch (Throwable t) {
          // Every exception or error from the accounting block above reaches the caller wrapped in
          // a JobRunnerException.
          throw new JobRunnerException(t);
        }

        // This check runs after accounting, so a replica accounted in this run satisfies it even
        // if no target vid existed beforehand.
        if (sourceObject.getTargetVid() != null) {
          try {
            // An effectively final copy is needed for the lambda.
            final SourceObject finalSourceObject = sourceObject;
            gr.write(() -> {
              SourceObject so = gr.reattach( finalSourceObject);
              // Pending edit changes on the source object are applied and saved inside a write
              // block.
              so.applyEditChanges();
              gr.save(so);           
            });
          } catch (Exception e) {
            throw new JobRunnerException(e);
          }
          
        } else {
          // The plugin reported a replica, but no target vid was ever recorded on the source
          // object.
          throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.replication.no.vm1", new Object[] {srcInfo.getName()}));
        }
      }
    }
    
    // Null whenever no savepoints were accounted.
    return savePointUuidList;
  }

  /**
   * This is a no-op for a null job, a source object without a target vid, or a target vid that
   * resolves to no VM.
   */
  @Override
  public void applyTargetToLastPluginJob(Job pluginJob, SourceObject sourceObject) {
    if (pluginJob == null) {
      return;
    }

    // The returned instance replaces the parameter before the target vid is read.
    sourceObject = gr.reattach(sourceObject);
    
    // set target vm
    if (sourceObject.getTargetVid() != null) {
      // The job receives only the replica's UUID and name, taken from inventory.
      VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
      if (vm != null) {
        // Any job that is not a VmReplicationJobImpl is cast to BackupReplicationJobImpl, so only
        // these two job types may be passed in.
        if (pluginJob instanceof VmReplicationJobImpl) {
          ((VmReplicationJobImpl) pluginJob).setTargetVm(
              new JobObjectInfo(vm.getUuid(), vm.getName()));
        } else {
          ((BackupReplicationJobImpl) pluginJob).setTargetVm(
              new JobObjectInfo(vm.getUuid(), vm.getName()));
        }
      }
    }
  }

  /**
   * Builds a VM-to-VM replication request from a live source VM. Unlike the backup path, it
   * handles network test mode, app-aware processing, swap and unused-block skipping, differential
   * tracking and quiescing.
   */
  public ExecuteJobRequest prepareReplicationPluginCall(final EventConstants.ACTIVITY activity, final DateTime startTime, com.company.product.services.job.management.core.model.Job replicationJob, JobExecution jobExecution,
      final JobOptions jobOptions, SourceObject sourceObject, final VirtualMachine sourceItem, final String targetName, final TransporterHost sourceTransporter,
      final TransporterHost targetTransporter, final int disksToProcess, boolean isNetworkTestMode, boolean skipSwap, boolean skipUnusedBlocks,
      JobConstants.DIFF_TRACKING_MODE differentialTrackingMode, JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction, boolean resetHypervisorBeforeRun,
      JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener, final Long bandwidthLimit, QuiescingService quiescingService,
      boolean useAppAware, boolean appAwareIgnoreErrors) throws Exception {
    
    // COMMON
    sourceObject = gr.reattach(sourceObject);
    // replicationJob supplies the timezone and network acceleration mode. Name, lock owner and
    // listeners come from the execution's own job, read at 236.
    replicationJob = gr.reattach(replicationJob);
    jobExecution = gr.reattach(jobExecution);
    // All option reads below go through this returned instance instead of the parameter.
    final JobOptions jobOptionsCopy = gr.reattach( jobOptions );
    // This job supplies the plugin job name, the encryption decision, the listeners and the lock
    // owner.
    com.company.product.services.job.management.core.model.Job jobExecutionJob = jobExecution.getJob();
    
    // PLUGIN JOB
    final VmReplicationJobImpl pluginJob = new VmReplicationJobImpl();

    // set job source host
    final HypervDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
    // The source host comes from the source VM itself, not from the source object.
    final HypervHost sourceHost = sourceItem.getHost();
    // The source discovery item and host are converted together into the plugin's source host
    // info.
    HypervHypervisorHostInfo sourceHostInfo = hypervPluginDtoHelperService.toPluginType(sourceDi, sourceHost);

    // set job target host
    @SuppressWarnings("unchecked")
    final HypervHost targetLu =
        (HypervHost) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
    // The target host is resolved from targetLuVid and must exist as a HypervHost.
    final HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
    // This is the default target. At 267 it can be replaced by the replica's host.
    TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu);
    
    // set job transporters
    TransporterHostInfo targetTransporterInfo = null;
    // The source transporter is always converted. The target transporter is optional, and its info
    // stays null when none is given.
    TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(sourceTransporter);
    if (targetTransporter != null) {
      targetTransporterInfo = HypervPluginDtoHelperService.toPluginType(targetTransporter);
    }
    
    // set job target object
    VirtualMachine replicaItem = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
    // On a first run with no recorded replica, the replica item, discovery item and host info are
    // all null.
    HypervDiscoveryItem replicaDi = replicaItem == null ? null : replicaItem.getDiscoveryItem();
    TargetHostInfo replicaHostInfo =
        replicaItem == null ? null : hypervPluginDtoHelperService.toPluginTargetHostType(replicaDi,
            replicaItem.getHost());
    
    // In every other case the target host info stays that of targetLu. The replica host info is
    // still sent separately through setReplicaHostInfo.
    if (sourceItem.isClustered() && replicaHostInfo != null) {
      // clustered vm with an existing replica: target the replica's host
      targetHostInfo = replicaHostInfo; 
    }
    
    // set disks mappings
    final Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForReplication( sourceObject, sourceItem, mappingResolver );

    // set network mappings
    Map<String, String> vnicMapping;
    {
      // Networks are listed for targetLu even when a clustered source has moved the target info to
      // the replica's host.
      final List<Network> availableTargetNetworks = networkService.getByHost(targetLu);
      // Network test mode switches to the test-mode NIC mapping; both variants use the same
      // inputs.
      if (isNetworkTestMode) {
        vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJobInTestMode(jobOptionsCopy, sourceItem, sourceObject, mappingResolver,
            availableTargetNetworks);
      } else {
        vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJob(jobOptionsCopy, sourceItem, sourceObject, mappingResolver, availableTargetNetworks);
      }
    }
    
    // set mapping info to pluginJob
    VmReplicationMappingInfo mappingInfo =
        new VmReplicationMappingInfo(mappingResolver.resolveConfigFileTargetStorage(sourceObject), vdiskMapping, vnicMapping,
            JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptionsCopy.getThinDiskMode()));    
    
    // common io plugin job
    final String annotation = Lang.get("hyperv.services.job.execution.annotation", BrandingResolver.getApplicationName(),  RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
    // The job option value is converted into the plugin's transporter mode enum.
    final JobConstants.TRANSPORTER_MODE transporterMode =DtoHelperService.convertTo(JobConstants.TRANSPORTER_MODE.class, jobOptionsCopy.getTransporterMode());
    // Encryption is decided from both transporters, the execution's job and the source VM.
    final boolean useEncryption =
        isUseEncryptionMode(sourceTransporter, targetTransporter, jobExecutionJob, sourceItem);
    // Network acceleration uses the reattached replicationJob rather than the execution's job.
    final JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
        getNetworkAccelerationMode(sourceTransporter, targetTransporter, replicationJob, sourceItem, false);
    // The credential is resolved only when the source object has a credential vid; otherwise null
    // is passed to the conversion.
    final Credential credential =
        sourceObject.getCredentialVid() == null ? null : (Credential) InventoryUtils.get(gr, sourceObject.getCredentialVid());
    final boolean enableAppAwareAgent = isEnableAppAwareAgent(jobOptionsCopy);
    // The start time is converted into the job's timezone. The result is sent both as a date and
    // as an English string in the same timestamp format.
    final DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
    // A fresh UUID is generated for each prepared request.
    final String uuid = UUID.randomUUID().toString();
    
    // Skipping unused blocks is kept only for Windows sources. Example: a Linux source with
    // skipUnusedBlocks true ends up with false.
    skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
    
    // The check is requested only when skipping survived the Windows filter and the consistency
    // check flag is true. Example: Windows source, skip true, flag null gives false.
    final boolean checkSkipUnusedBlocks = skipUnusedBlocks && (sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled());
    // The block size is taken from the processing service rather than from job options.
    final Integer blockSize = dataCopyProcessingService.getBlockSize();

    // On a first run, the target VM and the last savepoint are null; on later runs they come from
    // the recorded replica.
    pluginJob.setName(jobExecutionJob.getName())
     .setUuid(uuid)
     .setInitialAnnotation(annotation)
     .setJobStartDate(jobStart)
     .setSourceTransporter(sourceTransporterInfo)
     .setTargetTransporter(targetTransporterInfo)
     .setSourceHostInfo(sourceHostInfo)
     .setTargetHostInfo(targetHostInfo)
     .setReplicaHostInfo(replicaHostInfo)
     .setDisksToProcess(disksToProcess)
     .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()), sourceItem.isClustered())
     .setTargetVmName(targetName)
     .setTargetVm(replicaItem == null ? null : new JobObjectInfo(replicaItem.getUuid(), replicaItem.getName()))
     .setVmMappingInfo(mappingInfo)
     .setLastSavepointUuid(replicaItem != null? replicaItem.getLastSavepointUuid() : null)
     .setUseAppAwareProcessing(useAppAware)
     .setEnableAppAwareAgentMode(enableAppAwareAgent)
     .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
     .setNetworkAccelerationMode(networkAccelerationMode)
     .setEncryptData(useEncryption)
     .setSkipSwap(skipSwap)
     .setSkipUnusedBlocks(skipUnusedBlocks)
     .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
     .setProfilingEnabled(jobOptionsCopy.isProfilingEnabled())
     .setBlockSize(blockSize)
     .setTransporterMode(transporterMode)
     .setDiffTrackingMode(differentialTrackingMode)
     .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
     .setResetCbt(resetHypervisorBeforeRun)
    .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
     .setCredential(PluginDtoHelperService.toPluginType(credential, sourceItem.getIpAddresses()))
     .setBandwidthLimit(bandwidthLimit)
     .setTimestampFormat(LocaleUtils.getTimestampFormat10())
     ;
    
    // The custom state stored on the source object is passed into the plugin job.
    pluginJob.setCustomState(sourceObject.getCustomState());
    
    // IO plugin job
    final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
    // The listener runs under the system account and receives the source and target discovery
    // items and hosts, each pair passed twice in the same order.
    HypervJobVolatileObjectListener vol =
        new HypervJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, jobExecutionJob, sourceDi, targetDi, sourceDi, targetDi, sourceHost, targetLu, sourceHost, targetLu, activity);
    // Plugin events are reported against the job execution, with the source object, both
    // transporters and the target name.
    PluginEventListener jel =
        new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
            accountInfo, jobExecutionJob, jobExecution, sourceObject, sourceTransporter, targetTransporter, targetName);
    // The lock service is owned by the execution's job and uses the replication-run lock reason.
    PluginLockService pluginLockService = new PluginLockServiceImpl( alerter, runAsService, lockService, LockOwner.create(jobExecutionJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo );
    
    // A quiescing service is set only on this path; the backup-based request carries none.
    return new ExecuteJobRequest()
        .setJob(pluginJob)
        .setJobProgressListener(progressListener)
        .setCustomStateListener(customStateListener)
        .setJobVolatileObjectListener(vol)
        .setJobStopListener(stopListener)
        .setJobEventListener(jel)
        .setQuiescingService( quiescingService )
        .setLockService( pluginLockService );
  }
  
  /**
   * True only when the application-aware mode is not NONE and the agent mode is ENABLED. Example:
   * mode NONE with agent ENABLED gives false. A null mode counts as not NONE.
   */
  boolean isEnableAppAwareAgent(JobOptions jobOptions) {
    return !JobOptions.APP_AWARE_MODE.NONE.equals( jobOptions.getApplicationAwareMode() ) &&
        JobOptions.APP_AWARE_AGENT_MODE.ENABLED.equals( jobOptions.getApplicationAwareAgentMode() );
  }
  
  /**
   * Builds a replication request from a backup object. There is no source host, network test mode,
   * app-aware processing or quiescing on this path, and job options are read from the replication
   * job.
   */
  public ExecuteJobRequest prepareReplicationFromBackupPluginCall(final EventConstants.ACTIVITY activity, final DateTime startTime, com.company.product.services.job.management.core.model.Job replicationJob,
      JobExecution currentJobExecution, JobObject sourceObject, final BackupObject sourceItem, final String targetName,
      final TransporterHost sourceTransporter, final TransporterHost targetTransporter, final int disksToProcess, JobProgressListener progressListener, JobCustomStateListener customStateListener,
      JobStopListener stopListener, final Long bandwidthLimit) throws Exception {
    
    // COMMON
    sourceObject = gr.reattach(sourceObject);
    // replicationJob supplies the options and timezone. Name, listeners and lock owner come from
    // the execution's job.
    replicationJob = gr.reattach(replicationJob);
    currentJobExecution = gr.reattach(currentJobExecution);
    final com.company.product.services.job.management.core.model.Job currentJob = currentJobExecution.getJob();

    // PLUGIN JOB
    final BackupReplicationJobImpl pluginJob = new BackupReplicationJobImpl();

    // set job target host
    @SuppressWarnings("unchecked")
    final HypervHost targetLu =
        (HypervHost) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
    // The target host must exist as a HypervHost and is used directly, with no replica-host
    // substitution.
    final HypervDiscoveryItem targetDi = targetLu.getDiscoveryItem();
    TargetHostInfo targetHostInfo = hypervPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu);
    
    // set job transporters
    TransporterHostInfo targetTransporterInfo = null;
    // As in the live-VM path, the target transporter is optional.
    TransporterHostInfo sourceTransporterInfo = HypervPluginDtoHelperService.toPluginType(sourceTransporter);
    if (targetTransporter != null) {
      targetTransporterInfo = HypervPluginDtoHelperService.toPluginType(targetTransporter);
    }
    
    // set job target object
    VirtualMachine replicaItem = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
    
    // select savepoint to processing
    SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, sourceItem, false);

    // The options are taken from the reattached replication job, not passed in by the caller.
    final JobOptions jobOptions = replicationJob.getJobOptions();
    // set disks mappings
    final Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery( replicationJob, sourceObject, activity, spSelectionResult, mappingResolver );

    // set network mappings
    Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery( sourceObject, spSelectionResult, mappingResolver );

    // set mapping info to pluginJob
    String targetConfigStorageMorId =  mappingResolver.resolveConfigFileTargetStorage( sourceObject );
    // The thin-disk choice is not part of this mapping info; it is sent separately through
    // setConvertToThinDisk.
    BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, vdiskMapping, vnicMapping);

    // common part of pluginJob
    final String annotation = Lang.get("hyperv.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
    // Encryption is decided with the backup object in place of a source VM.
    final boolean useEncryption =
        isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);
    // Disks are converted to thin only when the thin disk mode is FORCE_THIN.
    final boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals( jobOptions.getThinDiskMode() );
    // Converted to the job's timezone, as in the live-VM path.
    final DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
    // A new UUID is generated for each prepared request.
    final String uuid = UUID.randomUUID().toString();
    
    // Besides the replica's last savepoint, the job receives the backup object's last savepoint
    // UUID and its repository.
    pluginJob.setName(currentJob.getName())
       .setUuid(uuid)
       .setInitialAnnotation(annotation)
       .setJobStartDate(jobStart)
       .setSourceTransporter(sourceTransporterInfo)
       .setTargetTransporter(targetTransporterInfo)
       .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
       .setSourceBackupRepository(PluginDtoHelperService.toPluginType(sourceItem.getRepository(), false))
       .setTargetHostInfo(targetHostInfo)
       .setDisksToProcess(disksToProcess)
       .setTargetVmName(targetName)
       .setTargetVm(replicaItem == null ? null : new JobObjectInfo(replicaItem.getUuid(), replicaItem.getName()))
       .setLastSavepointUuid(replicaItem != null ? replicaItem.getLastSavepointUuid() : null)
       .setMappingInfo(mappingInfo)
       .setLastBackupSavepointUuid(sourceItem.getLastSavepointUuid())
       .setEncryptData(useEncryption)
       .setConvertToThinDisk(convertToDiskToThin)
       .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
       .setProfilingEnabled(jobOptions.isProfilingEnabled())
       .setBandwidthLimit(bandwidthLimit)
       .setTimestampFormat(LocaleUtils.getTimestampFormat10())
       ;
    
    // The custom state stored on the source object is passed into the plugin job.
    pluginJob.setCustomState(sourceObject.getCustomState());
    
    // IO plugin job
    final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
    // Every source discovery item and source host argument is null, because the source is a backup
    // object; only the target side is filled.
    HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(
        volatileObjectService, gr, runAsService, accountInfo, currentJob, null, targetDi, null,
        targetDi, null, targetLu, null, targetLu, activity);
    // Events are reported against the current execution, with the same arguments as the live-VM
    // path.
    PluginEventListener jel =
        new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
            alerter, accountInfo, currentJob, currentJobExecution, sourceObject,
            sourceTransporter, targetTransporter, targetName);
    
    // The lock is owned by the execution's job with the replication-run reason.
    PluginLockService pluginLockService = new PluginLockServiceImpl( alerter, runAsService, lockService, LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo );
    
    // The request carries no quiescing service.
    return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener)
        .setCustomStateListener(customStateListener).setJobVolatileObjectListener(vol)
        .setJobStopListener(stopListener).setJobEventListener(jel).setLockService( pluginLockService );
  }
}
