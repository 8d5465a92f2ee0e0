/*
 * Drives real-time replication of VMware VMs from the controller side by sending requests to two
 * remote endpoints: the journal service on a transporter (port 33089) and the I/O filter on the
 * source ESX host (port 33088). Both are reached through a RealtimeReplicationService obtained
 * from a fresh VMware plugin instance. Most methods follow the same pattern. They reattach
 * inventory objects through GenericResolver, build ESX credentials and a thumbprint from the
 * replica's discovery item, then send one typed request and check isSuccessful. Higher-level flows
 * chain these calls in a fixed order. stopDataCapture stops capture, prunes snapshots, takes a
 * reference-point snapshot on the replica with the journal disks detached, saves the reference
 * point, and closes the journal. The only mutable instance state is the log file counter;
 * everything else is read from the database or the hypervisor on each call.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr22;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr23;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr5;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr9;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.ReplicaExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.StringUtils;
import com.nakivo.nbr.controller.PluginInfoService;
import com.nakivo.nbr.controller.execution.ActionException;
import com.nakivo.nbr.controller.execution.StoppedActionException;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.Snapshot;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.IoFilterManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton shared by all job runs. Host detectors built by getHostDetector synchronize on
 * this instance, so refreshes triggered by different runs execute one at a time.
 */
@Service
public class RealtimeReplicationJobService {

    private static final String JOURNAL_SERVICE_FOLDER = "journalservice";
    /**
     * Remote install folder of the journal service on a transporter VM. isJournalServiceInstalled
     * tests for a version file inside it over SSH.
     */
    private static final String PATH_JOURNAL_SERVICE_FULL = "/opt/vendor/" + JOURNAL_SERVICE_FOLDER;
    /**
     * Generic message used as the first argument of RealtimeReplicationJobException when a failure
     * has no API response to carry.
     */
    private static final String INTERNAL_ERROR = "Internal error";
    /**
     * Prefix of every snapshot name built by createTakeSnapshotRequest. removeRedundantSnapshots
     * matches on this same prefix, so changing it would leave snapshots made under the old prefix
     * unrecognised and never pruned.
     */
    private static final String REFERENCE_POINT_PREFIX = "Reference point";

    /**
     * The four journal disk file names that deleteJournal reattaches from the replica's folder
     * when any of them is missing from the VM's disks.
     */
    private static final String JOURNAL_VMDK = "journal.vmdk";
    private static final String BLOCK_VMDK = "block.vmdk";
    private static final String FRAME_VMDK = "frame.vmdk";
    private static final String INDEX_VMDK = "index.vmdk";
    /**
     * Property path read from the vSphere VM object to get its configuration file path, from which
     * deleteJournal takes the VM's folder.
     */
    private static final String CONFIG_FILES_VM_PATH_NAME = "config.files.vmPathName";


    /**
     * Snapshot ceiling checked with a margin of two in checkAndRemoveOldestJournalExtentIfNeeded,
     * so cleanup starts once 30 snapshots exist.
     */
    private static final int MAX_SNAPSHOT = 32;
    /**
     * Upper bound on SCSI controllers per VM. setupScsiControllers adds nothing when a VM already
     * has this many or more, and tops a transporter up to exactly this number.
     */
    private static final int MAX_SCSI_CONTROLLERS = 4;
    /**
     * Minimum number of free SCSI device slots a replica must have before setupScsiControllers
     * leaves it alone.
     */
    private static final int REQUIRED_SCSI_DEVICE_COUNT_FOR_REPLICA = 4;


    /**
     * Resolver used to reattach detached entities and to run read closures; nearly every method
     * goes through it before touching lazy associations.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private PackageStorageService packageStorageService;

    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private VmwareTransporterService vmwareTransporterService;

    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;

    @Autowired
    private LockService lockService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Monotonic counter that makes collected log file names unique within the shared temp folder.
     * It is atomic because this bean is a singleton that concurrent log collections may use at the
     * same time.
     */
    private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);

    public boolean hasProductIoFilterInstalled(SourceObject sourceObject) throws Exception {
        // The source VM must still exist; getExisting is used, so its inventory entry is expected
        // to be present.
        VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        sourceVm = gr.reattach(sourceVm);
        Cluster cluster = gr.reattach(sourceVm.getCluster());
        // A VM with no cluster (standalone host) is reported as having no filter, because the
        // query below is cluster-scoped.
        if (cluster != null) {
            // The ServiceInstance is closed by try-with-resources whether the method returns true,
            // returns false or throws.
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
                ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                IoFilterManager ioFilterManager = si.getIoFilterManager();
                ClusterIoFilterInfo[] clusterIoFilterInfos = ioFilterManager.queryIoFilterInfo(clusterComputeResource);
                // A null answer from the IoFilterManager means the cluster reports no filters at
                // all; this is logged and treated as not installed.
                if (clusterIoFilterInfos == null) {
                    alerter.l7info("service.realtime.replication.check.nbrfilter.cluster.null", cluster.getMorId());
                    return false;
                }
                for (ClusterIoFilterInfo info : clusterIoFilterInfos) {
                    // The first filter entry whose name and operation type pass
                    // VmwareUtils.validateIoFilterDaemon decides the result; later entries are not
                    // examined.
                    if (VmwareUtils.validateIoFilterDaemon(info.getName(), info.getOpType())) {
                        alerter.l7info("service.realtime.replication.check.nbrfilter.cluster", cluster.getMorId(),
                                info.getVibUrl());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void checkAndSetupJournalScsiControllers(TransporterHost transporter) {
        // All failures are logged and swallowed, so isJournalServiceSupport still returns its
        // detection result even if controller setup fails.
        try {
            VirtualMachine transporterVm = transporter.getVmwareDeploymentInfo().getVm();
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, transporterVm)) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(transporterVm.getMorId(), si);
                alerter.l7info("service.realtime.replication.check.transporter.scsi", vmwareVm.getName(),
                        transporterVm.getMorId());
                // false selects the transporter branch of setupScsiControllers, which fills the VM
                // up to the controller maximum instead of adding one.
                setupScsiControllers(transporterVm.getMorId(), vmwareVm, false);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    public void checkAndSetupReplicaVmScsiControllers(VirtualMachine replicaVm) {
        // Failures are logged and swallowed, so a replica whose controllers cannot be inspected or
        // extended does not interrupt the caller.
        try {
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, replicaVm)) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(replicaVm.getMorId(), si);
                alerter.l7info("service.realtime.replication.check.replica.vm.scsi", vmwareVm.getName(),
                        replicaVm.getMorId());
                // true selects the replica branch, which adds at most one controller and only when
                // free device slots are short.
                setupScsiControllers(replicaVm.getMorId(), vmwareVm, true);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private void setupScsiControllers(String morId, com.vmware.vim25.mo.VirtualMachine vmwareVm, boolean isReplica)
            throws Exception {
        // A single pass over the VM's devices collects four things: the SCSI controller count, the
        // highest controller device key, the bus numbers in use, and the first controller as a
        // template. addScsiControllers needs all four to create non-conflicting controllers.
        int totalScsiController = 0;
        int maxDeviceKey = 0;
        List<Integer> usedBusNumbers = new ArrayList<>();
        VirtualSCSIController defaultScsiController = null;
        for (VirtualDevice device : vmwareVm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualSCSIController) {
                totalScsiController++;
                // The highest existing key is passed on so the new controllers can be given keys
                // above it.
                if (maxDeviceKey < device.getKey()) {
                    maxDeviceKey = device.getKey();
                }
                // Used bus numbers are handed over so that added controllers are placed on free
                // buses.
                usedBusNumbers.add(((VirtualSCSIController) device).getBusNumber());
                // Only the first controller seen is kept; it is passed as defaultScsiController to
                // addScsiControllers.
                if (defaultScsiController == null) {
                    defaultScsiController = (VirtualSCSIController) device;
                }
            }
        }

        // Example: a VM with four controllers returns here untouched; a VM with one continues.
        if (totalScsiController >= MAX_SCSI_CONTROLLERS) {
            return;
        }

        VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);


        int totalScsiControllerToAdd;

        if (isReplica) {
            // for a replica, add a single controller only when too few device slots are available
            int availableDeviceCount = virtualMachineDeviceManager.getAvailableDeviceCountForScsiControllers();
            if (availableDeviceCount >= REQUIRED_SCSI_DEVICE_COUNT_FOR_REPLICA) {
                return;
            }

            totalScsiControllerToAdd = 1;
        } else {
            // Example: a transporter with one SCSI controller gets 4 - 1 = 3 new controllers; one
            // with three gets 1.
            totalScsiControllerToAdd = MAX_SCSI_CONTROLLERS - totalScsiController;
        }
        alerter.l7info("service.realtime.replication.quality.scsi.added", morId, vmwareVm.getName(),
                totalScsiControllerToAdd);
        // The actual reconfiguration of the VM happens only in this call; everything above only
        // decides the count.
        virtualMachineDeviceManager.addScsiControllers(maxDeviceKey, usedBusNumbers, totalScsiControllerToAdd,
                defaultScsiController);
    }

    public DeleteJournalExtentResponse deleteJournalExtent(JobObject sourceObject,
            TransporterHost journalServiceTransporter, boolean isOldest, String value)
            throws Exception {
        // Returns null rather than throwing when no journal-service transporter was supplied.
        if (journalServiceTransporter == null) {
            alerter.l7warn("service.realtime.replication.selected.transporter.not.found");
            return null;
        }

        JobObject jobObject = gr.reattach(sourceObject);
        // A job object without a replica has no journal, so there is nothing to delete.
        if (jobObject.getTargetVid() == null) {
            return null;
        }

        VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        // The thumbprint comes from a VmwareService built on the replica's discovery-item host
        // info and is sent with every journal-service request for this replica.
        VmwareService replicaVmwareService = new VmwareService(hostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();

        String journalServiceHost = journalServiceTransporter.getHost();
        boolean isDeleteJournal = false;
        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo,
                targetVmMorId, thumbprint);
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost,
                33089, null);
        GetJournalExtentsResponse response = realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
        int journalExtentSize = 0;
        GetJournalExtentDetailsResponse journalExtentDetailsResponse = null;
        if (response.isSuccessful()) {
            List<JournalExtent> journalExtentList = response.getJournalExtentList();
            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                // An empty or null extent list after a successful call is treated as an error
                // rather than as nothing to delete.
                throw new RealtimeReplicationJobException(INTERNAL_ERROR, "Journal extent list is null");
            } else {
                journalExtentSize = journalExtentList.size();

                int index = 0;
                // isOldest picks the first extent, otherwise the last. Example: with three
                // extents, index 0 or index 2.
                if (!isOldest) {
                    index = (journalExtentSize - 1);
                }
                JournalExtent latestJournalExtent = journalExtentList.get(index);
                if (latestJournalExtent != null && latestJournalExtent.getId() != null) {
                    // Details are fetched only for an extent with an id. Without details the
                    // method returns null below and deletes nothing.
                    journalExtentDetailsResponse = getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId,
                            thumbprint, latestJournalExtent, journalServiceHost);
                }
                // Deletion proceeds only when the chosen extent's RefId matches value: either both
                // are null, or value equals the RefId. Example: value "Reference point X" with
                // RefId "Reference point X" deletes; value null with a non-null RefId returns
                // null.
                if (journalExtentDetailsResponse == null
                        || journalExtentDetailsResponse.getJournalExtent() == null
                        || !(value == null && journalExtentDetailsResponse.getJournalExtent().getRefId() == null
                        || value != null && value.equals(journalExtentDetailsResponse.getJournalExtent().getRefId()))) {
                    return null;
                }

                DeleteJournalExtentRequest deleteJournalExtentRequest = createDeleteJournalExtent(targetHostInfo,
                        targetVmMorId, thumbprint, latestJournalExtent.getId());
                // The delete response is returned to the caller as is; its success flag is not
                // inspected here.
                DeleteJournalExtentResponse deleteJournalExtentResponse =
                        (DeleteJournalExtentResponse) realtimeReplicationService.sendRequest(
                                deleteJournalExtentRequest);
                // When the journal held a single extent without a reference point, deleting that
                // extent is followed by deleting the whole journal for the replica.
                if (journalExtentSize == 1 && journalExtentDetailsResponse.getJournalExtent().getRefId() == null) {
                    isDeleteJournal = true;
                }
                if (isDeleteJournal) {
                    DeleteJournalRequest request = new DeleteJournalRequest(targetHostInfo.getHost(),
                            targetHostInfo.getPort(), targetHostInfo.getUsername(), targetHostInfo.getPassword(),
                            thumbprint, targetVmMorId);
                    request.setId(UUID.randomUUID().toString());
                    // The response of the whole-journal delete is discarded; only the
                    // extent-delete response is returned.
                    realtimeReplicationService.sendRequest(request);
                }
                return deleteJournalExtentResponse;
            }
        } else {
            // A failed listing is turned into an exception that carries the service response.
            throw new RealtimeReplicationJobException(response);
        }
    }

    /**
     * Resolves the replica's host info, MOR id and thumbprint, then delegates to the private
     * overload that sends the request.
     */
    public GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(VirtualMachine replicaVm,
            JournalExtent latestJournalExtent, String journalServiceHost) throws Exception {
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);

        String thumbprint = replicaVmwareService.getThumbprint();
        return getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent,
                journalServiceHost);
    }

    private GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(VmwareHostInfo targetHostInfo,
            String targetVmMorId, String thumbprint, JournalExtent latestJournalExtent, String journalServiceHost)
            throws Exception {
        // A new service handle is obtained for every call; nothing is cached between requests.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost,
                33089, null);

        GetJournalExtentDetailsRequest journalExtentDetailsRequest = createJournalExtentDetailsRequest(targetHostInfo,
                targetVmMorId, thumbprint, latestJournalExtent.getId());
        GetJournalExtentDetailsResponse journalExtentDetailsResponse =
                (GetJournalExtentDetailsResponse) realtimeReplicationService.sendRequest(journalExtentDetailsRequest);
        return journalExtentDetailsResponse;
    }

    private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(VmwareHostInfo hostInfo, String vmMorId,
            String thumbprint, String journalExtendId) {
        // Each request carries the replica's ESX credentials plus the extent id. Every request
        // built here gets a fresh random UUID as its id.
        GetJournalExtentDetailsRequest request = new GetJournalExtentDetailsRequest().setHost(hostInfo.getHost())
                .setUsername(hostInfo.getUsername()).setPassword(hostInfo.getPassword())
                .setPort(hostInfo.getPort()).setMorId(vmMorId).setJournalExtentId(journalExtendId)
                .setThumbprint(thumbprint);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    public JournalExtent getLatestJournalExtent(VirtualMachine replicaVm, String journalServiceHost) throws Exception {
        // The last element of the journal-service list is taken as the latest extent. Callers such
        // as handleSaveReferencePoint then fetch its details separately.
        GetJournalExtentsResponse response = getJournalExtents(replicaVm, journalServiceHost);
        if (response.isSuccessful()) {
            List<JournalExtent> journalExtentList = response.getJournalExtentList();
            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                // Both a failed response and an empty list throw, so callers never receive null
                // from this method.
                throw new RealtimeReplicationJobException(INTERNAL_ERROR, "Journal extent list is null");
            } else {
                return journalExtentList.get(journalExtentList.size() - 1);
            }
        } else {
            throw new RealtimeReplicationJobException(response);
        }
    }

    public GetJournalExtentsResponse getJournalExtents(VirtualMachine replicaVm, String journalServiceHost)
            throws Exception {
        // Returns the raw response without checking success; callers such as stopDataCapture and
        // getLatestJournalExtent check isSuccessful themselves.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost,
                33089, null);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);

        String thumbprint = replicaVmwareService.getThumbprint();

        alerter.info("Prepare to get journal extent list");
        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo,
                targetVmMorId, thumbprint);
        return realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
    }

    public GetSessionStatusResponse getSessionStatus(JobObject jobObject, VirtualMachine sourceItem,
            ProgressListener progressListener) throws Exception {
        // The session id stored on the job object identifies the capture session on the source
        // host's I/O filter.
        GetSessionStatusRequest getSessionStatusRequest = new GetSessionStatusRequest(jobObject.getRealtimeSessionId());
        getSessionStatusRequest.setId(UUID.randomUUID().toString());
        String ioFilterHost = getIoFilterHost(sourceItem);

        // The detector refreshes the source VM in inventory and recomputes its I/O filter host, so
        // the service can obtain a current host name when it calls the detector. It returns null
        // if the refresh fails.
        RealtimeReplicationService.HostDetector hostDetector = () -> {
            List<VirtualMachine> virtualMachines = Arrays.asList(sourceItem);
            try {
                vmwareDiscoveryService.refresh(virtualMachines, progressListener);
                VirtualMachine sourceItem2 = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                return getIoFilterHost(sourceItem2);
            } catch (Exception e) {
                alerter.error("Refresh VM have the trouble:" + e.getMessage());
                return null;
            }
        };

        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(ioFilterHost,
                33088, hostDetector);
        return (GetSessionStatusResponse) realtimeReplicationService.sendRequest(getSessionStatusRequest);
    }

    public String getIoFilterHost(VirtualMachine sourceItem) throws Exception {
        // Runs inside a read closure so the VM's host and discovery item can be loaded from a
        // reattached entity.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine sourceItemLocal = gr.reattach(sourceItem);
                String iofilterHost = sourceItemLocal.getHost().getName();
                // For a standalone ESX host, the host address from the VM's discovery item is used
                // instead of the inventory host name.
                if (sourceItemLocal.getHost().isStandalone()) {
                    iofilterHost = sourceItemLocal.getDiscoveryItem().getHost();
                }
                return (T) iofilterHost;
            }
        });
    }

    public boolean checkStatusSourceVmAndReplicaVm(JobObject sourceObject) {
        // The source is checked first. If it is missing or inaccessible, Rtr22 is raised and the
        // replica is not checked at all.
        SourceItem sourceItem = (SourceItem) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        if ((sourceItem.getCondition().isNotFound()) || (sourceItem.getCondition().isInaccessible())) {
            BasicEvent event = new EventRtr22(sourceObject.getJob(), sourceItem, sourceItem.getCondition());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
            return false;
        }
        // The replica is loaded with get, not getExisting; a missing or inaccessible replica
        // raises Rtr23 together with the source item.
        VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
        if ((targetVm.getCondition().isNotFound()) || (targetVm.getCondition().isInaccessible())) {
            BasicEvent event = new EventRtr23(sourceObject.getJob(), targetVm, sourceItem);
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
            return false;
        }
        return true;
    }

    public Integer updateCurrentRpo(JobObject sourceObject, String journalServiceHost) throws Exception {

        // Inventory lookups before the try block propagate their exceptions. Only failures of the
        // RPO call itself are logged and turned into a null return.
        JobObject jobObject = gr.reattach(sourceObject);
        VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareService replicaVmwareService = new VmwareService(hostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();

        GetCurrentRpoRequest getCurrentRpoRequest = createGetCurrentRpoRequest(targetHostInfo,
                targetVmMorId, thumbprint);

        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost,
                33089, null);
        try {

            GetCurrentRpoResponse response = (GetCurrentRpoResponse) realtimeReplicationService.sendRequest(
                    getCurrentRpoRequest);
            if (response != null && response.isSuccessful()) {

                // A missing RPO in the response counts as 0.
                Integer rpoNew = response.getRpo() == null ? 0 : response.getRpo();
                // The job object is reattached again before the stored RPO is read and the new one
                // saved.
                jobObject = gr.reattach(jobObject);
                int rpoOld = jobObject.getRpo() == null ? 0 : jobObject.getRpo();
                Integer rpo = getRpo(jobObject);
                // Warns when the new RPO is under the configured objective while the previous one
                // was above it. Example: objective 5 minutes gives 300; old 420 and new 120
                // satisfy 120 < 300 < 420. The warning is skipped while an undismissed Rtr5 for
                // this job already exists.
                if (rpoNew < rpo && rpo < rpoOld) {
                    if (!alerter.existNotDismissed(jobObject.getJob(), EventRtr5.class)) {
                        BasicEvent event = new EventRtr5(localReplicaVm.getName());
                        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
                    }
                }
                // The new value is stored even when no warning is raised, and becomes rpoOld on
                // the next call.
                jobObject.setRpo(rpoNew);
                gr.save(jobObject);
                return rpoNew;
            }
        } catch (Exception e) {
            alerter.error("Call get_current_rpo have exception:" + e.getMessage());
        }
        return null;
    }

    private int getRpo(JobObject jobObject) throws Exception {
        // The job, its options and the retention settings are loaded in one read closure so the
        // lazy associations can be followed.
        final JobObject finalJobObject = jobObject;
        RealtimeReplicationJobRetention realtimeReplicationJobRetention = gr
                .readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        Job job = gr.reattach(finalJobObject.getJob());
                        JobOptions jobOptions = gr.reattach(job.getJobOptions());
                        return gr.reattach(jobOptions.getRealtimeReplicationJobRetention());
                    }
                });
        // A missing objective counts as 0, which makes the warning condition in updateCurrentRpo
        // false for any non-negative RPO.
        int rpo = realtimeReplicationJobRetention.getRecoveryPointObjective() == null ? 0
                : realtimeReplicationJobRetention.getRecoveryPointObjective();
        RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoType = realtimeReplicationJobRetention.getRecoveryPointObjectiveType();
        // MINUTE objectives are converted to seconds, for example 5 gives 300. Any other type is
        // returned unchanged.
        if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoType)) {
            rpo = rpo * 60;
        }
        return rpo;
    }

    private GetCurrentRpoRequest createGetCurrentRpoRequest(VmwareHostInfo hostInfo,
            String targetVmMorId, String thumbprint) {
        // Builds the RPO query from the replica's host credentials, MOR id and thumbprint.
        GetCurrentRpoRequest getCurrentRPORequest = new GetCurrentRpoRequest().setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort()).setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword()).setVmMorId(targetVmMorId).setThumbprint(thumbprint);
        return getCurrentRPORequest;
    }

    public TransporterHost getJournalServiceTransporter(RunJobObjectActionRequest request) {
        // Any Throwable, including a missing context or options, is logged and turns into null.
        // deleteJournalExtent, for one, returns null when given no transporter.
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = gr.reattach(jobObjectRunContext.getJob());
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // Only a transporter configured manually in the job options is returned; no automatic
            // detection happens here.
            return vmwareTransporterSelectionService.getManuallyConfiguredTargetTransporter(sourceObject,
                    job.getJobOptions());
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    public GetJournalSizeResponse getJournalSize(SourceObject sourceObject, TransporterHost journalServiceTransporter)
            throws Exception {
        // The SourceObject is cast to JobObject, so callers must pass a job object.
        // journalServiceTransporter must be non-null because its host is read unconditionally.
        JobObject jobObject = gr.reattach((JobObject) sourceObject);
        VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareService replicaVmwareService = new VmwareService(hostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();
        String journalServiceHost = journalServiceTransporter.getHost();

        GetJournalSizeRequest journalSizeRequest = createJournalSizeRequest(targetHostInfo,
                targetVmMorId, thumbprint);

        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost,
                33089, null);

        return realtimeReplicationService.getJournalSize(journalSizeRequest);
    }

    public VmwareDiscoveryItem getVmwareDiscoveryItem(VirtualMachine virtualMachine) {
        VmwareDiscoveryItem discoveryItem = null;
        try {
            // Reattaches the VM and its discovery item inside a read closure. Any exception is
            // printed and turns into a null return.
            discoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    VirtualMachine vm = gr.reattach(virtualMachine);
                    return (T) gr.reattach(vm.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return discoveryItem;
    }

    private GetJournalSizeRequest createJournalSizeRequest(VmwareHostInfo hostInfo,
            String targetVmMorId, String thumbprint) {
        // Same credential-plus-thumbprint shape as the other builders, with a fresh UUID as the
        // request id.
        GetJournalSizeRequest request = new GetJournalSizeRequest().setHost(hostInfo.getHost())
                .setUsername(hostInfo.getUsername()).setPassword(hostInfo.getPassword())
                .setPort(hostInfo.getPort()).setMorId(targetVmMorId).setThumbprint(thumbprint);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    private GetJournalExtentsRequest createGetJournalExtentsRequest(VmwareHostInfo hostInfo,
            String targetVmMorId, String thumbprint) {
        // The listing request identifies the replica by host credentials, thumbprint and MOR id.
        GetJournalExtentsRequest request = new GetJournalExtentsRequest().setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort()).setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword()).setThumbprint(thumbprint).setMorId(targetVmMorId);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    private DeleteJournalExtentRequest createDeleteJournalExtent(VmwareHostInfo targetHostInfo,
            String targetVmMorId, String thumbprint, String journalExtentId) {
        // The extent id selects the single extent to delete within the replica's journal.
        DeleteJournalExtentRequest request = new DeleteJournalExtentRequest()
                .setHost(targetHostInfo.getHost()).setPort(targetHostInfo.getPort())
                .setUsername(targetHostInfo.getUsername()).setPassword(targetHostInfo.getPassword())
                .setThumbprint(thumbprint).setVmMorId(targetVmMorId).setJournalExtentId(journalExtentId);
        request.setId(UUID.randomUUID().toString());
        return request;
    }


    private RealtimeReplicationService getRealtimeReplicationService(String host, int port,
            RealtimeReplicationService.HostDetector hostDetector) throws Exception {
        // A new plugin instance is created per call with a log service that writes to both
        // alerters. The request bundles host, port and an optional host detector, which may be
        // null.
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(
                PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        GetRealtimeReplicationServiceRequest getRealtimeServiceRequest =
                new GetRealtimeReplicationServiceRequest(host, port, hostDetector);
        return plugin.getRealtimeReplicationService(getRealtimeServiceRequest);
    }

    public SetConfigResponse setConfig(JobObject sourceObject, TransporterHost journalServiceTransporter, String configInformation)
            throws Exception {
        // Sends the caller's configuration string tagged with the session id and the current time
        // in milliseconds.
        JobObject jobObject = gr.reattach(sourceObject);
        Long currentTime = System.currentTimeMillis();
        SetConfigRequest setConfigRequest = new SetConfigRequest(jobObject.getRealtimeSessionId(), currentTime, configInformation);

        String journalServiceHost = journalServiceTransporter.getHost();
        RealtimeReplicationService realtimeReplicationService =
                getRealtimeReplicationService(journalServiceHost, 33089, null);
        try {
            // Send failures are logged with the journal-service host and turned into a null
            // return.
            return (SetConfigResponse) realtimeReplicationService.sendRequest(setConfigRequest);
        } catch (Exception e) {
            alerter.error("Call set_config to journal service:" + journalServiceHost + " error: " + e.getMessage());
        }
        return null;
    }

    public File getIoFilterBundle() throws Exception {
        // Delegates to package storage for the I/O filter bundle file.
        return packageStorageService.getIoFilterBundle();
    }

    public File getJournalServiceInstaller() throws Exception {
        // Delegates to package storage for the journal service installer file.
        return packageStorageService.getJournalServiceInstaller();
    }

    public boolean handleSaveReferencePoint(String targetVid, String journalServiceHost)
            throws Throwable {
        boolean isSuccess = false;
        // A non-VM target throws before the try block, so the finally-clause journal close does
        // not run in that case.
        SourceItem targetVm = (SourceItem) InventoryUtils.getExisting(gr, targetVid);
        if (!(targetVm instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException("SourceItem is not a virtual machine");
        }

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(
                PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        try {
            JournalExtent latestJournalExtent = null;
            try {
                // Any failure while reading the latest extent is logged, and the method goes on
                // with whatever extent was obtained so far. If the list could not be read at all,
                // latestJournalExtent stays null and the result is false.
                latestJournalExtent = getLatestJournalExtent((VirtualMachine) targetVm, journalServiceHost);
                GetJournalExtentDetailsResponse journalExtentDetailResponse = getJournalExtentDetailsResponse(
                        (VirtualMachine) targetVm, latestJournalExtent, journalServiceHost);
                // The detailed extent replaces the listed one on success, so the RefId check uses
                // the details response.
                if (journalExtentDetailResponse.isSuccessful()) {
                    latestJournalExtent = journalExtentDetailResponse.getJournalExtent();
                }
                // An extent that already has a reference point needs no new snapshot; the method
                // returns true, but the journal is still closed by finally.
                if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    return true;
                }
            } catch (Exception e) {
                alerter.error(e.getMessage());
            }
            if (latestJournalExtent != null) {
                // Replica VM: detach journal disks, create snapshot, reattach
                String snapshotName = createSnapshotOnReplica(targetVid, plugin);
                // The new snapshot's name becomes the extent's RefId, which later lets
                // removeRedundantSnapshots keep that snapshot.
                latestJournalExtent.setRefId(snapshotName);
                // save reference point
                saveReferencePointToJournalExtent(plugin, (VirtualMachine) targetVm, journalServiceHost,
                        latestJournalExtent);
                // Reaching this line means the snapshot, the reference point save and the RefId
                // update all completed without throwing.
                isSuccess = true;
            }
            return isSuccess;
        } finally {
            // close journal
            doCloseJournal(plugin, (VirtualMachine) targetVm, journalServiceHost);
        }

    }

    public void handleAlertFromConnectionErrorCode(Throwable th, boolean isJournalService, boolean isReplication,
            SourceObject sourceObject, Job job) {
        // Two stages. The first maps the API error code of a RealtimeReplicationJobException to a
        // specific event. The second decides whether a generic Error18 event is still needed, so
        // each call raises at most one alarm event.
        BasicEvent event = null;
        if (th instanceof RealtimeReplicationJobException) {
            RealtimeReplicationJobException ex = (RealtimeReplicationJobException) th;
            if (ex.getApiError() != null) {
                Constants.ERROR error = ex.getApiError();
                switch (error) {
                    // Connection-type errors choose one of three events. During replication, a
                    // journal-service failure gives Rtr14 and a source I/O filter failure gives
                    // Rtr13. Outside replication the journal service is reported as not
                    // established with RtrF3.
                    case CONNECTION_TIMEOUT:
                    case CONNECTION_REFUSED:
                    case NO_RESPONSE:
                    case CONNECTION_ERROR: {
                        if (isReplication) {
                            if (isJournalService) {
                                alerter.l7error("vmware.event.real.time.replication.rtr14.journal.service.stop.text");
                                event = new EventRtr14(sourceObject.getName());
                                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                            } else {
                                alerter.l7error(
                                        "vmware.event.real.time.replication.rtr13.source.iofilter.service.stop.text");
                                event = new EventRtr13(sourceObject.getName());
                                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                            }
                        } else {
                            alerter.l7error("vmware.event.real.time.replication.rtrf3.journal.service.not.established"
                                    + ".text");
                            event = new EventRtrf3(sourceObject.getName());
                            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                        }
                        break;
                    }
                    default: {
                        // Other API codes become an Error18 event whose reason embeds the error
                        // code. Because event is then set, the second stage returns without
                        // another alarm.
                        String reason = Lang.get("service.realtime.replication.error18", error.getCode());
                        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr,
                                sourceObject.getSourceVid());

                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService
                                .describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                                        ((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());
                        event = new EventError18(job, sourceItem, reason,
                                Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                    }
                }
            }
        }

        // A stopped action raises nothing beyond any event already raised above.
        if (th instanceof StoppedActionException) {
            return;
        }

        if (th instanceof RealtimeReplicationJobException) {
            // An exception carrying the STOPPED failure message is treated like a stop and gets no
            // generic event.
            if (ActionException.FailureReason.STOPPED.getMessage().equals(th.getMessage())) {
                return;
            } else if (event != null) {
                //event 14 or event 13 or Event f3
                return;
            } else {
                // A RealtimeReplicationJobException without an API error, or one that produced no
                // event, gets Error18 with the exception message as reason.
                String reason = Lang.get("service.realtime.replication.error18", th.getMessage());
                Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr,
                        sourceObject.getSourceVid());
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService
                        .describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                                ((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());
                event = new EventError18(job, sourceItem, reason,
                        Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                return;
            }
        }

        // Any other throwable also becomes Error18, using its message as the reason.
        String reason = Lang.get("service.realtime.replication.error18", th.getMessage());
        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr,
                sourceObject.getSourceVid());

        JobTypeDescriptor jobTypeDescriptor = eventRenderingService
                .describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                        ((VirtualMachine) sourceItem).getHvType(), sourceObject.getSourceVid());
        event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"),
                jobTypeDescriptor);
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    public void doCloseJournal(VmwarePlugin plugin, VirtualMachine replicaVm, String journalServiceHost)
            throws Exception {
        // Builds the close request from the replica's host credentials and thumbprint; the host
        // comes from the caller.
        String requestId = UUID.randomUUID().toString();
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();

        CloseJournalRequest request = createRequest(targetHostInfo, thumbprint, targetVmMorId);
        request.setId(requestId);

        // Uses the two-argument service request constructor with the journal-service host and port
        // 33089.
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(
                new GetRealtimeReplicationServiceRequest(journalServiceHost,
                        33089));
        CloseJournalResponse response = (CloseJournalResponse) realtimeReplicationService.sendRequest(request);
        // The replica's journal disks are detached only after the journal service confirms the
        // close. A failed close throws and leaves the disks attached.
        if (response.isSuccessful()) {
            alerter.info("Close journal action is successful");


            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION,
                    "Detach action on: ");
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION,
                    replicaVm.getMorId());
            String vmMorId = replicaVm.getMorId();

            DetachJournalDisksRequest requestDetach = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(replicaHostInfo);
            // The detached disk paths are only logged here; they are not kept for reattachment.
            List<String> journalDisksPath = realtimeReplicationService.detachJournalDisks(requestDetach);
            for (String s : journalDisksPath) {
                PluginInfoService.getService()
                        .debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, s);
            }
        } else {
            throw new RealtimeReplicationJobException(response);
        }
    }

    /**
     * The host info is the replica's in every caller of this class, despite the parameter name.
     */
    private CloseJournalRequest createRequest(VmwareHostInfo sourceHostInfo, String thumbprint, String vmMorId) {
        String host = sourceHostInfo.getHost();
        String username = sourceHostInfo.getUsername();
        String password = sourceHostInfo.getPassword();
        int port = sourceHostInfo.getPort();

        return new CloseJournalRequest(host, port, username, password, thumbprint, vmMorId);
    }

    public String createSnapshotOnReplica(String vid, VmwarePlugin plugin) throws RealtimeReplicationJobException {
        try {
            VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, vid);
            VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
            VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
            // A null request yields a service used for local disk operations on the replica
            // through the hypervisor, not for a remote endpoint.
            RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
            DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest()
                    .setVmMorId(localReplicaVm.getMorId()).setVmwareHypervisorHostInfo(hostInfo);
            // The journal disks are detached first, so the reference-point snapshot is taken
            // without them attached. The detached paths are kept for reattachment.
            List<String> detachedDisksPath = realtimeReplicationService
                    .detachJournalDisks(detachJournalDisksRequest);
            VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
            VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
            String targetVmMorId = targetVmInfo.getMorId();
            alerter.info("Prepare to take snapshot on the replica VM");
            CreateSnapshotRequest createSnapshotRequest = createTakeSnapshotRequest(targetHostInfo, targetVmMorId);
            try {
                // A false result from the snapshot service is turned into an exception, but the
                // finally block still reattaches the disks.
                boolean isSuccess = snapshotService.create(createSnapshotRequest);
                if (!isSuccess) {
                    throw new RealtimeReplicationJobException(INTERNAL_ERROR,
                            "Create snapshot on realtime replication error");
                }
            } finally {
                // Runs whether the snapshot succeeded or not, so the replica gets back exactly the
                // paths that were detached above.
                AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                        .setVmwareHypervisorHostInfo(hostInfo)
                        .setVmMorId(localReplicaVm.getMorId()).setDisksPath(detachedDisksPath);
                realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
            }
            // The returned name is the one generated in createTakeSnapshotRequest; callers store
            // it as the extent's RefId.
            return createSnapshotRequest.getSnapshotName();

        } catch (Throwable t) {
            // Every failure, including a failure to reattach, is wrapped in one
            // RealtimeReplicationJobException with the cause attached.
            throw new RealtimeReplicationJobException(INTERNAL_ERROR, "Create snapshot on replica error", t);
        }

    }

    public void saveReferencePointToJournalExtent(VmwarePlugin plugin, VirtualMachine replicaVm,
            String targetIoFilterHost, JournalExtent journalExtent) throws Exception {
        // Callers pass the journal-service host here, and the request uses the journal-service
        // port 33089.
        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(
                targetIoFilterHost, 33089);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(
                getServiceRequest);

        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);

        String thumbprint = replicaVmwareService.getThumbprint();

        alerter.info("Prepare to send save reference point request");
        // The extent sent along already carries the RefId set by the caller, which is how the
        // snapshot name reaches the journal.
        SaveReferencePointRequest saveReferencePointRequest = createSaveReferencePointRequest(
                targetHostInfo, targetVmMorId, journalExtent, thumbprint);
        SaveReferencePointResponse response = realtimeReplicationService
                .saveReferencePointToJournalExtent(saveReferencePointRequest);
        // Success is only logged; a failed response throws with the response attached.
        if (response.isSuccessful()) {
            PluginInfoService.getService()
                    .info(PluginInfoService.Component.REALTIME_REPLICATION, "saveReferencePointToJournalExtent is successful");
        } else {
            throw new RealtimeReplicationJobException(response);
        }
    }

    private SaveReferencePointRequest createSaveReferencePointRequest(VmwareHostInfo hostInfo, String vmMorId,
            JournalExtent journalExtent, String thumbprint) {
        SaveReferencePointRequest request = new SaveReferencePointRequest().setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort()).setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword()).setVmMorId(vmMorId)
                .setJournalExtent(journalExtent).setThumbprint(thumbprint);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    private CreateSnapshotRequest createTakeSnapshotRequest(VmwareHostInfo hostInfo, String vmMorId) {
        // The timestamp uses the format from LocaleUtils.getTimestampFormat10. The resulting name
        // and description are both "Reference point" plus a space plus that timestamp.
        String timeStamp = new SimpleDateFormat(
                LocaleUtils.getTimestampFormat10()).format(new Date());
        String snapshotName = REFERENCE_POINT_PREFIX + " " + timeStamp;
        String description = snapshotName;
        CreateSnapshotRequest request = new CreateSnapshotRequest().setHostInfo(hostInfo)
                .setSnapshotName(snapshotName).setSnapshotDescription(description).setVmMorId(vmMorId);
        return request;
    }

    public boolean isJournalServiceSupport(TransporterHost th) {
        boolean journalServiceSupport = false;
        // Only VMware-type transporters are probed. Probe exceptions are swallowed and leave the
        // result false.
        if (th.getType().equals(TransporterHost.TYPE.VMWARE)) {
            try {
                journalServiceSupport = isJournalServiceInstalled(th);
            } catch (Exception e) {
            }
        }
        if (journalServiceSupport) {
            // SCSI controller setup runs only for transporters where the journal service was
            // found, and it cannot change the returned value.
            checkAndSetupJournalScsiControllers(th);
        }

        return journalServiceSupport;
    }

    private boolean isJournalServiceRunning(TransporterHost th) throws Exception {
        // ping the journal service
        RealtimeReplicationHostInfo journalServiceHostInfo = new RealtimeReplicationHostInfo(th.getHost(),
                33089);
        PingRequest requestTargetHaveJournalService = new PingRequest(journalServiceHostInfo);
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(
                PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(
                th.getHost(), 33089, null);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
        PingResponse responsePing = (PingResponse) realtimeReplicationService.sendRequest(
                requestTargetHaveJournalService);

        return responsePing != null && responsePing.isSuccessful();
    }

    public boolean canUseHotAddForTarget(final TransporterHost transporterHost, final SourceObject sourceObject)
            throws Exception {
        // The transporter is reattached inside a read closure so its deployment VM and host can be
        // loaded.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                TransporterHost localTransporterHost = gr.reattach(transporterHost);
                EsxHost transporterEsx = null;
                VmwareDeploymentInfo deploymentInfo = localTransporterHost.getVmwareDeploymentInfo();
                // A transporter not deployed as a VM, or whose VM has no host, cannot use hot-add;
                // the answer is false without asking the selection service.
                if (deploymentInfo != null && deploymentInfo.getVm() != null) {
                    transporterEsx = deploymentInfo.getVm().getHost();
                }
                if (transporterEsx == null) {
                    return (T) Boolean.FALSE;
                }

                return (T) vmwareTransporterSelectionService.canUseHotAddForTarget(transporterEsx, sourceObject);
            }
        });
    }

    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws Exception {
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, replicaVid);
        // Looks up jobs that block the replica as a target, then narrows them to real-time
        // replication jobs.
        GetDependentJobsResponse dependentJobsResponse = getDependentJobsOperation.run(
                GetDependentJobsRequest.create(replicaVid, Job.FILTER_TYPE.TARGETS));

        List<Job> jobs = dependentJobsResponse.getBlockingJobs();

        Job realtimeReplicationJob = null;

        List<Job> realtimeReplicationJobs = new ArrayList<>();
        if (!jobs.isEmpty()) {

            for (Job job : jobs) {
                // A running real-time replication job wins immediately. Non-running ones are
                // collected in list order as fallbacks.
                if (Job.TYPE.REAL_TIME_REPLICATION == job.getType()) {
                    if (Job.STATUS.RUNNING == job.getStatus()) {
                        realtimeReplicationJob = job;
                        break;
                    }
                    realtimeReplicationJobs.add(job);
                }
            }

        }

        if (realtimeReplicationJob == null && !realtimeReplicationJobs.isEmpty()) {
            // Without a running job, the last non-running real-time replication job in the
            // returned order is used.
            realtimeReplicationJob = realtimeReplicationJobs.get(realtimeReplicationJobs.size() - 1);
        }

        if (realtimeReplicationJob != null) {
            Identifiable[] sourceLuObjects = vmwareTransporterSelectionService.getSourceLuObjects(replicaVm);
            // The job's custom transporter mapping for the replica's source objects is used only
            // if it names a transporter with a host.
            TransporterMapping transporterMapping = vmwareTransporterSelectionService.getCustomTransporterMapping(
                    realtimeReplicationJob.getJobOptions(), false, sourceLuObjects);
            if (transporterMapping != null && transporterMapping.getTransporterHost() != null &&
                    transporterMapping.getTransporterHost().getHost() != null) {
                return transporterMapping.getTransporterHost();
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                        "Cannot detect the journal service via transporter mapping");
            }
        } else {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                    "The corresponding RTR job does not exist");
        }

        // Fallback search over the transporters of the replica's cluster, or of its host when the
        // replica is not in a cluster.
        Collection<TransporterHost> transporterHosts = replicaVm.getCluster() != null ?
                vmwareTransporterService.getAllVmwareTransportersByCluster(replicaVm.getCluster()) :
                vmwareTransporterService.getAllVmwareTransportersByHost(replicaVm.getHost());

        TransporterHost bestCandidate = null;
        for (TransporterHost th : transporterHosts) {

            // Only accessible VMware transporters whose runtime info reports journal-service
            // support are candidates.
            if (th.isAccessible() && th.getType().equals(TransporterHost.TYPE.VMWARE) &&
                    th.getRuntimeInfo().isJournalServiceSupport()) {
                if (bestCandidate == null) {
                    bestCandidate = th;
                }

                // The first qualifying transporter is kept unless one running on the replica's own
                // ESX host is found, which wins and ends the search. Example: A on another host,
                // then B on the replica's host, gives B.
                if (th.getVmwareDeploymentInfo().getVm().getHost().equals(replicaVm.getHost())) {
                    bestCandidate = th;
                    break;
                }
            }
        }

        if (bestCandidate == null) {
            PluginInfoService.getService().warn(PluginInfoService.Component.REALTIME_REPLICATION,
                    "Cannot detect the journal service via replica's host/cluster");
        }

        // Null when neither the job mapping nor the host or cluster search found a transporter;
        // deleteJournal then takes its no-service path.
        return bestCandidate;
    }

    public void deleteJournal(final Job job) {
        // Jobs of any other type are ignored without logging.
        if (Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) {
            try {
                // The job and its objects are reattached inside one read closure so the object
                // list can be iterated afterwards.
                final List<JobObject> jobObjects = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        Job jobLocal = gr.reattach(job);
                        List<JobObject> jobObjects = gr.reattach(jobLocal.getObjects());
                        return (T) gr.reattach(jobObjects);
                    }
                });

                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(
                        PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

                for (JobObject jobObject : jobObjects) {
                    // Each job object has its own try block, so a failure on one replica is logged
                    // and the loop continues with the next.
                    try {
                        jobObject = gr.reattach(jobObject);

                        if (jobObject.getTargetVid() == null) {
                            continue;
                        }

                        // The journal-service transporter is detected per replica, because
                        // different replicas may sit on different hosts or clusters.
                        TransporterHost journalServiceTransporter = detectJournalServiceTransporter(
                                jobObject.getTargetVid());

                        String journalServiceHost = journalServiceTransporter == null ? null :
                                journalServiceTransporter.getHost();

                        SourceItem replicaVm = (SourceItem) InventoryUtils.getExisting(gr,
                                jobObject.getTargetVid());
                        if (!(replicaVm instanceof VirtualMachine)) {
                            throw new FeatureNotSupportedException("SourceItem is not a virtual machine");
                        }
                        String requestId = UUID.randomUUID().toString();

                        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, (VirtualMachine) replicaVm);
                        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
                        String vmMorId = targetVmInfo.getMorId();
                        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem((VirtualMachine) replicaVm);
                        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(
                                replicaDi);
                        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);

                        String thumbprint = replicaVmwareService.getThumbprint();

                        DeleteJournalRequest request = new DeleteJournalRequest(targetHostInfo.getHost(),
                                targetHostInfo.getPort(), targetHostInfo.getUsername(),
                                targetHostInfo.getPassword(), thumbprint, vmMorId);
                        request.setId(requestId);

                        DeleteJournalResponse response = null;
                        // The delete is sent only when a journal-service host was found; otherwise
                        // response stays null.
                        if (journalServiceHost != null) {
                            RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
                                    journalServiceHost, 33089, null);
                            response = (DeleteJournalResponse) realtimeReplicationService.sendRequest(request);
                        }

                        if (journalServiceHost == null || response != null && !response.isSuccessful()) {
                            // no journal service or delete failed: reattach missing journal disks
                            com.vmware.vim25.mo.VirtualMachine replicaVmwareVm = Vm.newObject(vmMorId,
                                    replicaVmwareService);
                            List<String> journalDiskPaths = new ArrayList<>();
                            // Lists the replica's current devices to find which journal disks are
                            // still attached.
                            VirtualDevice[] devices = replicaVmwareVm.getConfig().getHardware().getDevice();
                            for (VirtualDevice device : devices) {
                                if (device instanceof VirtualDisk) {
                                    // Every virtual disk's backing is cast to the flat version 2
                                    // type before its file name is read.
                                    VirtualDiskFlatVer2BackingInfo backingInfo =
                                            (VirtualDiskFlatVer2BackingInfo) device.getBacking();
                                    if (RealtimeReplicationUtils.isJournalDisk(backingInfo.getFileName())) {
                                        // Only the file's base name is kept, for example
                                        // "vm/journal.vmdk" becomes "journal.vmdk", so it can be
                                        // compared with the four name constants.
                                        journalDiskPaths.add(FilenameUtils.getName(backingInfo.getFileName()));
                                    }
                                }
                            }

                            // Four or more attached journal disks mean nothing is missing, so this
                            // replica is skipped.
                            if (!journalDiskPaths.isEmpty() && journalDiskPaths.size() >= 4) {
                                continue;
                            }

                            List<String> journalDiskPathsToAttach = new ArrayList<>();
                            // getPath keeps the folder part of the VM's configuration file path up
                            // to and including the last separator. The missing disk names are
                            // appended to it.
                            String vmPath = FilenameUtils.getPath(
                                    (String) replicaVmwareVm.getCurrentProperty(CONFIG_FILES_VM_PATH_NAME));
                            // Each of the four journal disk files is added unless its name is
                            // already in the list of attached disk names.
                            if (!journalDiskPaths.contains(JOURNAL_VMDK)) {
                                journalDiskPathsToAttach.add(vmPath + JOURNAL_VMDK);
                            }
                            if (!journalDiskPaths.contains(BLOCK_VMDK)) {
                                journalDiskPathsToAttach.add(vmPath + BLOCK_VMDK);
                            }
                            if (!journalDiskPaths.contains(FRAME_VMDK)) {
                                journalDiskPathsToAttach.add(vmPath + FRAME_VMDK);
                            }
                            if (!journalDiskPaths.contains(INDEX_VMDK)) {
                                journalDiskPathsToAttach.add(vmPath + INDEX_VMDK);
                            }

                            // A service obtained with a null request performs the attach as a
                            // local hypervisor operation on the replica.
                            RealtimeReplicationService realtimeReplicationService =
                                    plugin.getRealtimeReplicationService(null);
                            AttachJournalDisksRequest attachJournalDisksRequest =
                                    new AttachJournalDisksRequest()
                                            .setVmwareHypervisorHostInfo(replicaHostInfo).setVmMorId(vmMorId)
                                            .setDisksPath(journalDiskPathsToAttach);
                            realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
                            alerter.info("attachJournalDisks done!vmMorId='" + vmMorId + "' attached: " +
                                    journalDiskPathsToAttach);
                        }
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String journalServiceHost, String replicaVid,
            Long startTime, Long endTime, int startCount, int itemCount, int sortOrder)
            throws JobServiceException {
        RealtimeRecoveryPointResponseDto result = new RealtimeRecoveryPointResponseDto();
        // get is used, so a missing replica yields null and an explicit exception instead of a
        // lookup failure.
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, replicaVid);
        if (replicaVm == null) {
            throw new JobServiceException("Replica VM is null");
        }

        // An exclusive lock on the replica, using the real-time replication job-run reason,
        // prevents recovery points from being read while another holder works on it.
        ReplicaExclusiveLock lock = ReplicaExclusiveLock.createLock(lockService, replicaVm,
                LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN,
                LockOwner.create(Lang.get("service.realtime.replication.replica.exclusive.service.lock")));
        try {
            // The lock is taken outside the main try, so the finally unlock only runs once the
            // lock was actually acquired.
            lock.lock();
        } catch (LockException e) {
            throw new JobServiceException(e.getMessage());
        }


        try {
            GetJournalRecoveryPointsRequest request = new GetJournalRecoveryPointsRequest();

            // Credentials come from the replica's own discovery item, although the local variables
            // are named as if for the source.
            VmwareDiscoveryItem sourceDi = replicaVm.getDiscoveryItem();
            VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);
            VmwareService vmService = new VmwareService(sourceHostInfo);
            String vmMorId = replicaVm.getMorId();
            String thumbprint = vmService.getThumbprint();
            // startTime and endTime must be non-null because they are unboxed here. A value of 0
            // means unbounded and is sent as null.
            if (startTime == 0L) {
                startTime = null;
            }
            if (endTime == 0L) {
                endTime = null;
            }

            request.setHost(sourceDi.getHost()).setPort(sourceDi.getPort())
                    .setUsername(sourceDi.getUsername()).setPassword(sourceDi.getPassword())
                    .setThumbprint(thumbprint).setVmMorId(vmMorId)
                    .setStartTime(startTime).setEndTime(endTime)
                    .setStartCount(startCount).setItemCount(itemCount)
                    .setSortAscending(sortOrder);

            // The replica's stored session id scopes the recovery point query.
            request.setSessionId(replicaVm.getRealtimeSessionId());

            RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
                    journalServiceHost, 33089, null);

            GetJournalRecoveryPointResponse response = realtimeReplicationService.getJournalRecoveryPoint(
                    request);
            // A null response becomes a localized failure message; an unsuccessful one throws with
            // the response attached.
            if (response == null) {
                throw new Exception(Lang.get("service.realtime.replication.recovery.point.failed"));
            } else if (response.isSuccessful()) {
                List<JournalRecoveryPoint> rpList = response.getJournalRecoveryPointList();
                result.setRealtimeRecoveryPointDtoList(DtoHelperService.createRealtimeRecoveryPointDtos(rpList));
                // The total count from the response supports paging with startCount and itemCount,
                // while the DTO list holds only the requested page.
                result.setTotalCount(response.getTotalCount());
                result.setStartTime(startTime);
                result.setEndTime(endTime);
                result.setReplicaVid(replicaVid);
            } else {
                throw new RealtimeReplicationJobException(response);
            }
        } catch (Throwable t) {
            // Every failure inside the try, including the ones thrown just above, reaches the
            // caller as a JobServiceException.
            throw new JobServiceException(t);
        } finally {
            // Releases the replica lock on success and on failure alike.
            lock.unlock();
        }
        return result;

    }

    public CollectLogResponse collectSourceIOFilterLogs(ProgressListener progressListener) {
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            File tempFolder = storageFolderService.getTempFolder();
            // Log sources are derived from the stored IoFilter records: every ESX host of each
            // filter's cluster is asked for its log.
            List<IoFilter> ioFilters = gr.getAll(IoFilter.class);

            collectedLogHolder = new ArrayList<>();
            for (IoFilter ioFilter : ioFilters) {
                Cluster cluster = ioFilter.getCluster();
                List<EsxHost> esxHostList = esxHostService.getByCluster(cluster);

                for (EsxHost esxHost : esxHostList) {
                    // collect never throws; a host that fails contributes a holder with a null
                    // file.
                    collectedLogHolder.add(collect(tempFolder, esxHost.getHostname(), true, progressListener));
                    // A stop request ends the loop over the current cluster's hosts and marks the
                    // collected files for deletion. Any later hosts are skipped by callGetLog,
                    // which returns null when stopped.
                    if (progressListener != null && progressListener.isStopped()) {
                        doCleanup = true;
                        break;
                    }
                }
            }

            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            // On an exception all files collected so far are deleted and null is returned to the
            // caller.
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            // On stop or failure the partial set of files is deleted quietly, so no temp files are
            // left behind; a normal run keeps them.
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    public CollectLogResponse collectJournalServiceLogs(ProgressListener progressListener) {
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            // Only transporters that report journal-service support are asked for logs.
            List<TransporterHost> transporters = gr.getAll(TransporterHost.class);
            transporters = collectTransporterHasJournalService(transporters);
            collectedLogHolder = new ArrayList<>();
            File tempFolder = storageFolderService.getTempFolder();
            for (int i = 0; i < transporters.size(); i++) {
                TransporterHost th = transporters.get(i);
                // The false flag makes callGetLog use the journal-service port 33089.
                collectedLogHolder.add(collect(tempFolder, th.getHost(), false, progressListener));
                if (progressListener != null && progressListener.isStopped()) {
                    doCleanup = true;
                    break;
                }
            }

            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            // Same cleanup rule as the I/O filter collection: files are deleted only after a stop
            // or an exception.
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    private List<TransporterHost> collectTransporterHasJournalService(List<TransporterHost> transporters) {
        List<TransporterHost> result = new ArrayList<>();
        for (TransporterHost transporterHost : transporters) {
            // Runtime info must be present on each transporter, since it is read without a null
            // check.
            if (transporterHost.getRuntimeInfo().isJournalServiceSupport()) {
                result.add(transporterHost);
            }
        }
        return result;
    }

    private CollectLogResponse.CollectedFileHolder collect(File tempFolder, String host, boolean isSource,
            ProgressListener progressListener) {
        CollectLogResponse.CollectedFileHolder response;
        try {
            // Any Throwable from fetching or writing the log is logged and becomes a holder with a
            // null file, so one bad host does not end the collection.
            File result = callGetLog(tempFolder, host, isSource, progressListener);
            response = new CollectLogResponse.CollectedFileHolder(host, result);
        } catch (Throwable t) {
            alerter.error(t);
            response = new CollectLogResponse.CollectedFileHolder(host, null);
        }

        return response;
    }

    private File callGetLog(File tempFolder, String host, boolean isSource, ProgressListener progressListener)
            throws Exception {
        GetLogRequest getLogRequest = new GetLogRequest();
        getLogRequest.setId(UUID.randomUUID().toString());

        // The isSource flag picks the I/O filter port 33088 for ESX hosts and 33089 for
        // journal-service transporters.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(host,
                isSource ? 33088 : 33089,
                null);
        try {
            // Checked before sending, so a stopped collection issues no further remote log
            // requests.
            if (progressListener != null && progressListener.isStopped()) {
                alerter.warn("Stop listener is called. So don't wait the result from API");
                return null;
            }
            GetLogResponse result = (GetLogResponse) realtimeReplicationService.sendRequest(getLogRequest);
            // A response without a file name or data produces no file and a null return.
            if (result.getFileName() == null || result.getData() == null) {
                alerter.error("Result get Log is null of host: " + host);
                return null;
            }
            // keep only the base name of the remote file name so it stays inside the temp folder
            File fileName = new File(tempFolder, host + "_" + FILE_COUNTER.incrementAndGet() +
                    "_" + FilenameUtils.getName(result.getFileName()));

            // The payload is Base64 text that is decoded and written in one call. Example name:
            // host hostA, counter 7 and remote "/var/log/js.log" give "hostA_7_js.log".
            try (FileOutputStream fileOutputStream = new FileOutputStream(fileName);) {
                byte[] data = Base64.decodeBase64(result.getData());
                fileOutputStream.write(data);
            } catch (IOException e) {
                // A write failure is only logged, and the file reference is still returned to the
                // caller.
                alerter.error(e);
            }
            return fileName;
        } catch (Exception e) {
            alerter.error(e);
        }
        return null;
    }

    public boolean hasProductIoFilterAttached(Identifiable identifiable) {
        // Only inventory VirtualDisk objects can carry a filter; every other identifiable returns
        // false.
        if (identifiable instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk) {
            com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk virtualDisk =
                    (com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk) identifiable;
            // True only when the disk's filter text is non-empty and contains the fixed filter
            // name checked here.
            return virtualDisk.getIoFilter() != null && !(virtualDisk.getIoFilter().isEmpty())
                    && virtualDisk.getIoFilter().contains("nbrfilter");
        }

        return false;
    }

    public RunRealtimeReplicationItem.STATE stopDataCapture(
            RunJobObjectActionRequest request, String journalServiceHost) throws Exception {
        // jobObject is declared outside the try so the finally block can reset it whenever it was
        // loaded.
        JobObject jobObject = null;
        try {
            JobObjectRunContext context = request.getContext();
            jobObject = gr.reattach((JobObject) context.getSourceObject());
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            VmwarePlugin plugin = (VmwarePlugin) pluginService
                    .createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
            // A non-null state from the source-side stop ends the action here: FINISH when there
            // was no host or session, FAILED when every stop attempt failed. Null means capture
            // stopped and the replica side is handled next.
            RunRealtimeReplicationItem.STATE result = stopDataCaptureOnVm(request, plugin, journalServiceHost);
            if (result != null) {
                return result;
            }
            // Without a journal-service host or a replica there is nothing to finalise, so the
            // action finishes.
            if (StringUtils.isEmpty(journalServiceHost)) {
                alerter.l7info("service.realtime.replication.stop.data.capture.host.null");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }
            if (StringUtils.isEmpty(jobObject.getTargetVid())) {
                alerter.l7info("service.realtime.replication.stop.data.capture.replica.empty");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }

            SourceItem targetVm = (SourceItem) InventoryUtils.getExisting(gr,
                    jobObject.getTargetVid());
            if (!(targetVm instanceof VirtualMachine)) {
                alerter.l7info("service.realtime.replication.stop.data.capture.source.item.error");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }
            JournalExtent latestJournalExtent;
            try {
                GetJournalExtentsResponse responseGetJournalExtents = getJournalExtents((VirtualMachine) targetVm,
                        journalServiceHost);

                // A failed listing or an empty list means no extent can receive a reference point,
                // and the action fails.
                if (!responseGetJournalExtents.isSuccessful()) {
                    alerter.warn("JournalExtent already delete all. So we don't find any - "
                            + responseGetJournalExtents.getErrorMessage());
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }

                List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                    alerter.warn("Journal extent list is null");
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }

                // Unreferenced reference-point snapshots are pruned before the new snapshot is
                // taken, using the RefIds of the current extents.
                removeRedundantSnapshots((VirtualMachine) targetVm, journalExtentList);

                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);

                // If the latest extent already has a reference point, no new snapshot, save or
                // journal close is done.
                if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    return RunRealtimeReplicationItem.STATE.FINISH;
                }
            } catch (Exception e) {
                alerter.warn("JournalExtent already delete all. So we don't find any - " + e.getMessage());
                return RunRealtimeReplicationItem.STATE.FAILED;
            }
            // create snapshot on replica VM and save reference point
            String snapshotName = createSnapshotOnReplica(jobObject.getTargetVid(), plugin);
            // The snapshot name is stored as the extent's RefId before saving, which links the
            // journal to this snapshot.
            latestJournalExtent.setRefId(snapshotName);

            // update current rpo
            updateCurrentRpo(jobObject, journalServiceHost);

            // Saving the reference point must follow the snapshot; the journal is closed only
            // after the save succeeds.
            saveReferencePointToJournalExtent(plugin, (VirtualMachine) targetVm, journalServiceHost,
                    latestJournalExtent);

            // close journal
            doCloseJournal(plugin, (VirtualMachine) targetVm, journalServiceHost);
            return RunRealtimeReplicationItem.STATE.FINISH;
        } finally {
            // Runs on every exit path, including exceptions: the session id and custom state are
            // cleared and the RPO is reset to NO_DATA, so a later run starts a new session.
            if (jobObject != null) {
                jobObject.setCustomState(null);
                jobObject.setRealtimeSessionId(null);
                jobObject.setRpo(CommonConstants.NO_DATA);
                gr.save(jobObject);
            }
        }
    }

    /**
     * Removes reference point snapshots of the replica VM whose names are not referenced
     * by any journal extent's RefId. If no RefIds are known, all reference point snapshots are removed.
     */
    public void removeRedundantSnapshots(VirtualMachine replicaVm, List<JournalExtent> journalExtentList)
            throws Exception {
        // The discovery item is loaded in a read closure to build the host info for a direct
        // vSphere connection to the replica.
        VmwareDiscoveryItem discoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(replicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }
        });
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService service = new VmwareService(hostInfo);
        com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
        // A VM without snapshot info is treated the same as one with an empty root list, and
        // nothing is removed.
        VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList()
                : null;

        if (snapTree != null && snapTree.length > 0) {
            Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(32);
            // Flattens the whole snapshot tree into a map keyed by creation time in milliseconds.
            getAllSnapshots(snapTree, snapshots);


            Set<String> refIdSet = new HashSet<>();
            // Extents without a RefId are only logged. With a null list the RefId set stays empty,
            // which puts every reference-point snapshot up for removal.
            if (journalExtentList != null) {
                for (JournalExtent journalExtent : journalExtentList) {
                    if (journalExtent.getRefId() != null) {
                        refIdSet.add(journalExtent.getRefId());
                    } else {
                        alerter.info("RefId == null of journalExtentId " + journalExtent.getId());
                    }
                }
            } else {
                alerter.l7info("service.realtime.replication.remove.snapshot.information");
            }

            if (!snapshots.isEmpty()) {
                ArrayList<VirtualMachineSnapshotTree> snapshotList =
                        new ArrayList<VirtualMachineSnapshotTree>(snapshots.values());

                for (VirtualMachineSnapshotTree snapshotTreeItem : snapshotList) {
                    // Example: snapshots "Reference point A", "Reference point B" and "manual"
                    // with RefIds {"Reference point A"} remove only B. Snapshots without the
                    // prefix are never touched.
                    if (snapshotTreeItem.getName().startsWith(REFERENCE_POINT_PREFIX) &&
                            (refIdSet.isEmpty() || !refIdSet.contains(snapshotTreeItem.getName()))) {
                        alerter.l7info("service.realtime.replication.remove.snapshot.service",
                                snapshotTreeItem.getName());
                        Snapshot.remove(snapshotTreeItem.getSnapshot(), service, null);
                    }
                }
            }
        }
    }

    public void checkAndRemoveOldestJournalExtentIfNeeded(JobObject sourceObject, final VirtualMachine replicaVm,
            TransporterHost journalServiceTransporter) throws Exception {
        // Loads the replica's discovery item in a read closure to connect to vSphere directly.
        VmwareDiscoveryItem discoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(replicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }
        });
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService service = new VmwareService(hostInfo);
        com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
        VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList()
                : null;

        if (snapTree != null && snapTree.length > 0) {
            Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(30);
            getAllSnapshots(snapTree, snapshots);
            // The count covers every snapshot in the tree, nested ones included, after flattening
            // by creation time.
            int size = snapshots.values().size();

            // Cleanup starts at 30 or more snapshots, since 30 + 2 >= 32. Example: 29 snapshots
            // give 31 and do nothing.
            if (size + 2 >= MAX_SNAPSHOT) {
                // Rtr9 is raised each time the threshold is reached, before any removal.
                BasicEvent event = new EventRtr9(vm.getName());
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);

                // The first root snapshot is taken as the oldest. The journal extent whose RefId
                // equals its name is deleted first, then the snapshot itself.
                VirtualMachineSnapshotTree vmSnapshotOldest = snapTree[0];
                ManagedObjectReference snapshotOldest = vmSnapshotOldest.snapshot;
                alerter.l7info("service.realtime.replication.delete.journal.extent", vmSnapshotOldest.getName());
                // deleteJournalExtent with isOldest looks only at the first extent and deletes it
                // only if its RefId equals this snapshot's name.
                deleteJournalExtent(sourceObject, journalServiceTransporter,
                        true, vmSnapshotOldest.getName());// delete the oldest journal extent referencing this snapshot
                alerter.l7info("service.realtime.replication.remove.snapshot", vmSnapshotOldest.getName());
                Snapshot.remove(snapshotOldest, service, null);
            }
        }
    }

    public String getEncodedVmConfig(VirtualMachine vm) throws Exception {
        // Opens a temporary service instance, encodes the live VM configuration with
        // RealtimeReplicationUtils, and closes the instance on return.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            return RealtimeReplicationUtils.encodeVmConfig(vmwareVm.getConfig());
        }
    }

    private void getAllSnapshots(VirtualMachineSnapshotTree[] snapTree,
            Map<Long, VirtualMachineSnapshotTree> snapshots) {
       /*
        * We get all the snapshots of a VM and check if it is already added.
        * If not, we add the snapshot node in the map, with it's long creation time value as key.
        * This method is recursive and if the child tree array is not null,
        * we call on it the method.
        */
        for (VirtualMachineSnapshotTree node : snapTree) {
            // The creation time in milliseconds is the map key. A node whose time is already
            // present is skipped together with its children.
            long timeInMillis = node.getCreateTime().toGregorianCalendar().getTimeInMillis();
            if (!snapshots.containsKey(timeInMillis)) {
                snapshots.put(timeInMillis, node);
                VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                if (childTree != null) {
                    getAllSnapshots(childTree, snapshots);
                }
            }
        }
    }

    private RunRealtimeReplicationItem.STATE stopDataCaptureOnVm(RunJobObjectActionRequest request,
            VmwarePlugin plugin, String journalServiceHost) throws Exception {
        // Capture is stopped on the source VM's I/O filter host, so the source VM, not the
        // replica, is loaded.
        JobObjectRunContext context = request.getContext();
        JobObject jobObject = gr.reattach((JobObject) context.getSourceObject());
        VirtualMachine virtualMachine = (VirtualMachine) InventoryUtils.getExisting(gr,
                jobObject.getSourceVid());
        String sourceHost = getIoFilterHost(virtualMachine);
        // With no I/O filter host or no session id there is nothing to stop, and the whole action
        // finishes.
        if (StringUtils.isEmpty(sourceHost)) {
            alerter.info("I/O filter host is empty.");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }
        String sessionId = jobObject.getRealtimeSessionId();
        if (sessionId == null) {
            alerter.info("Session is null. Exit stop data capture action.");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }

        // The first attempt carries a host detector, so the service can refresh the VM and find
        // its current I/O filter host.
        RealtimeReplicationService.HostDetector hostDetector = getHostDetector(request, jobObject, virtualMachine);

        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(
                sourceHost, 33088, hostDetector);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(
                getServiceRequest);

        alerter.info("Prepare to send Stop data capture request: " + sourceHost);
        // First attempt: the normal stop request sent to the I/O filter.
        StopDataCaptureRequest stopRequest = new StopDataCaptureRequest(sessionId, false);
        StopDataCaptureResponse stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService
                .sendRequest(stopRequest);
        if (!stopDataCaptureResponse.isSuccessful()) {
            // Second attempt: the same session with the flag set to true, sent without a host
            // detector.
            stopRequest = new StopDataCaptureRequest(sessionId, true);
            GetRealtimeReplicationServiceRequest getServiceRequestSpecial =
                    new GetRealtimeReplicationServiceRequest(sourceHost,
                            33088, null);
            realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequestSpecial);
            stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(
                    stopRequest);
            if (!stopDataCaptureResponse.isSuccessful()) {
                // fall back to the journal service
                getServiceRequestSpecial = new GetRealtimeReplicationServiceRequest(journalServiceHost,
                        33089, null);
                realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequestSpecial);
                alerter.info("Prepare to send Stop data capture in journal service : " + journalServiceHost);
                stopRequest = new StopDataCaptureRequest(sessionId, false);
                stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService
                        .sendRequest(stopRequest);
                if (!stopDataCaptureResponse.isSuccessful()) {
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }
            }

        }

        // Null tells stopDataCapture that capture was stopped and the replica-side steps should
        // follow.
        return null;
    }

    private RealtimeReplicationService.HostDetector getHostDetector(RunJobObjectActionRequest request,
            JobObject jobObject, VirtualMachine virtualMachine) {
        RealtimeReplicationService.HostDetector hostDetector = () -> {
            // Synchronizing on the service bean makes concurrent detectors refresh inventory one
            // at a time.
            synchronized (RealtimeReplicationJobService.this) {
                List<VirtualMachine> virtualMachines = Arrays.asList(virtualMachine);
                try {
                    vmwareDiscoveryService.refresh(virtualMachines,
                            request.getJobObjectRunListener().getProgressListener());
                    VirtualMachine sourceItem2 = (VirtualMachine) InventoryUtils.getExisting(gr,
                            jobObject.getSourceVid());
                    // The recomputed host is read from the refreshed source VM; a refresh failure
                    // yields null.
                    return getIoFilterHost(sourceItem2);
                } catch (Exception e) {
                    alerter.error("refresh VM have the trouble:" + e.getMessage());
                    return null;
                }
            }
        };
        return hostDetector;
    }

    /**
     * Checks over SSH whether the journal service is installed on the transporter.
     */
    private boolean isJournalServiceInstalled(TransporterHost transporterHost) {
        Connection connection = null;
        try {
            VmwareDeploymentInfo deploymentInfo = transporterHost.getVmwareDeploymentInfo();
            // A transporter not deployed as a VM cannot be reached over SSH this way, so it
            // reports no journal service.
            if (deploymentInfo.getVm() == null) {
                return false;
            }
            // A transporter whose VM has a proxy transporter is excluded.
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr,
                    deploymentInfo.getVm());
            if (proxyTransporter != null) {
                // not allow choose if its proxy
                return false;
            }
            String host = transporterHost.getHost();

            // The SSH port comes from the deployment info; when it is unset, a fixed default is
            // used.
            EndpointInfo endpointInfo = new EndpointInfo().setHostname(host)
                    .setPort(deploymentInfo.getSshPort() == null ? 2221 :
                            deploymentInfo.getSshPort())
                    .setCredentials(new UsernamePasswordCredentials(deploymentInfo.getUsername(),
                            deploymentInfo.getPassword()))
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setOs(PackageDeploymentService.OS.LINUX);
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(),
                    endpointInfo.getPort(), SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials());
            // A single connection attempt keeps the probe short, since isJournalServiceSupport
            // waits on it.
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                    alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            String targetFolder = addTrailingSlash(PATH_JOURNAL_SERVICE_FULL);
            // Runs test -e on the version file in the install folder. A successful exit status is
            // the only sign taken as installed.
            ExecuteResponse journalServiceResult = ssh.execCmd(
                    builder.reset().build("test -e " + targetFolder + "version"));
            if (journalServiceResult.isSuccess()) {
                alerter.l7info("service.realtime.replication.check.transporter.have.journal.service", transporterHost
                        .getName(), host, deploymentInfo.getSshPort());
                return true;
            }
            return false;
        } catch (Throwable t) {
            // Any failure in connecting or running the command counts as not installed, and the
            // method falls through to return false.
            t.printStackTrace();
        } finally {
            // The SSH connection is closed on every path once it was opened; an error while
            // closing is only logged.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        return false;
    }

    private String addTrailingSlash(String path) {
        // Appends a slash only when the path lacks one, for example "/opt/x" becomes "/opt/x/"
        // while "/opt/x/" stays unchanged.
        return path.endsWith("/") ? path : path + "/";
    }

}
