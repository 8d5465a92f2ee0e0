/*
 * Keeps the stored Nutanix virtual machines, with their disks, network cards and IP addresses, in
 * step with the clusters, and creates or deletes machines on a cluster through its VM API.
 * discover is the main path. It can reload the machine's full configuration, then resolve its host
 * and cluster and load or create the stored machine by discovery item and uuid. collectDisks and
 * collectNics then summarise disks and NICs against the stored containers and networks, and the
 * values are copied and merged into the entity before one save in a write block. Hosts, clusters,
 * networks and containers must be stored before their machines, or those lookups come back empty.
 * Removal and condition changes reattach the machine inside their own write blocks.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectDisksResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectNicsResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The virtual machines of the Nutanix clusters with their disks and network cards.
 */
@Service(value = "NutanixVirtualMachineService")
public class VirtualMachineService {

    private static final String COLUMN_CLUSTER = "cluster";
    private static final String COLUMN_HOST = "nutanixHost";
    private static final String COLUMN_UUID = "uuid";
    /**
     * Reaches the discovery item through the machine's cluster, so a stored machine with no
     * cluster is never matched by getByDiscoveryItem.
     */
    private static final String COLUMN_DI = "cluster.discoveryItem";

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private StorageContainerService storageContainerService;

    public List<VirtualMachine> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Loads every machine of the cluster just to count them.
     */
    public int countByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        return getByCluster(cluster).size();
    }

    public List<VirtualMachine> getByHost(NutanixHost host) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, COLUMN_HOST, host);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Every stored machine with the uuid, under any discovery item.
     */
    public List<VirtualMachine> getByUuid(String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, COLUMN_UUID, uuid);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * discover treats more than one result as an error, and zero results as a new machine.
     */
    public List<VirtualMachine> getByDiscoveryItem(NutanixDiscoveryItem discoveryItem, String uuid) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, null, COLUMN_DI, discoveryItem, COLUMN_UUID, uuid);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void removeByCluster(List<NutanixCluster> clusters) throws NutanixDiscoveryServiceException {
        for (NutanixCluster cluster : clusters) {
            // Each machine is removed in its own write block, so a failure stops the loop but
            // keeps the removals already made; no removal message is logged here.
            for (VirtualMachine vm : getByCluster(cluster)) {
                remove(vm, false);
            }
        }
    }

    /**
     * Removes the machine from the inventory with its disks, NICs and savepoints; asNotFound logs that the cluster no
     * longer holds it.
     */
    public void remove(VirtualMachine vm, boolean asNotFound) throws NutanixDiscoveryServiceException {
        try {
            gr.write(() -> {
                VirtualMachine local = gr.reattach(vm);
                // A machine that no longer exists in storage is skipped without error.
                if (local == null) {
                    return;
                }
                if (asNotFound) {
                    alerter.l7info("nutanix.services.vm.removed", local.getName(), local.getUuid());
                }
                gr.remove(local);
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, DateTime updated) throws NutanixDiscoveryServiceException {
        try {
            gr.write(() -> {
                VirtualMachine local = gr.reattach(vm);
                local.setCondition(condition);
                // A null timestamp changes only the condition and keeps the last update time.
                if (updated != null) {
                    local.setUpdated(updated);
                }
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Deletes the machine on its cluster and waits for the cluster task to end.
     */
    public void destroyVm(VirtualMachine vm) throws NutanixDiscoveryServiceException {
        try {
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);
            // The cluster answers with a task uuid. The stored machine is not touched here, so
            // removing it from storage is left to the caller.
            CreateDtoAcropolisReturnValueDTOTaskIdDTO response = new VmsApi(apiClient).deleteVM(vm.getUuid(), true);
            GetDtoErgonTaskDTO task = NutanixUtils.waitForTask(response.getTaskUuid(), null, apiClient);
            // Any end state but SUCCEEDED becomes an exception carrying the task's failure reason.
            if (task.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.destroy.failed", vm.getName(),
                        NutanixUtils.getTaskFailReason(task)));
            }
        } catch (NutanixDiscoveryServiceException e) {
            // Rethrown as is, so messages built here are not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Creates the machine on the cluster of the discovery item, waits for the cluster task and
     * returns the machine as the cluster reports it, disks and NICs included.
     */
    public CreateVirtualMachineResponse createVirtualMachine(CreateVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            ApiClient2 apiClient = NutanixUtils.createApiClient(request.getDiscoveryItem());
            // Keys are the API's snake_case field names, and the map keeps them in insertion
            // order; request values, nulls included, are put as they are.
            Map<String, Object> spec = new LinkedHashMap<>();
            spec.put("name", request.getName());
            spec.put("description", request.getDescription());
            spec.put("memory_mb", request.getMemoryInMb());
            spec.put("num_vcpus", request.getNumVirtualCpu());
            spec.put("num_cores_per_vcpu", request.getNumCoresPerVirtualCpu());
            spec.put("storage_container_uuid", request.getStorageContainerUuid());
            spec.put("vm_disks", request.getDisks());
            spec.put("vm_nics", request.getNics());
            CreateDtoAcropolisReturnValueDTOTaskIdDTO response = new VmsApi(apiClient).createVM(spec);
            GetDtoErgonTaskDTO task = NutanixUtils.waitForTask(response.getTaskUuid(), null, apiClient);
            // Success alone is not enough: the task's entity list is needed to learn the new
            // machine's uuid.
            if (task.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED || task.getEntityList() == null
                    || task.getEntityList().isEmpty()) {
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.create.failed", request.getName(),
                        NutanixUtils.getTaskFailReason(task)));
            }
            // The first entity id is taken as the new machine's uuid, and the machine is read back
            // with the same flags discover uses for a full reload. The result is not stored in the
            // inventory here.
            return new CreateVirtualMachineResponse().setVm(NutanixUtils.getVm(apiClient, task.getEntityList().get(0).getEntityId(), true, true));
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Creates or updates the machine of this discovery item by uuid, with its disks and network
     * cards. With lazy load, a machine given without its disk or NIC configuration is read again
     * in full first. The cluster comes from the machine's host; a machine that runs on no host
     * belongs to the only cluster of the discovery item.
     */
    public VirtualMachine discover(DiscoverVmRequest request) throws NutanixDiscoveryServiceException {
        try {
            RefreshContext context = request.getRefreshContext();
            NutanixDiscoveryItem di = context.getDiscoveryItem();
            GetDtoUhuraVmConfigDTO nutanixVm = request.getVm();
            // With lazy load, a reload happens only when the disk list or the NIC list is missing,
            // and the reloaded configuration replaces the request's one.
            if (request.isUseLazyLoad() && (nutanixVm.getVmDiskInfo() == null || nutanixVm.getVmNics() == null)) {
                nutanixVm = NutanixUtils.getVm(context.getApiClient(), nutanixVm.getUuid(), true, true);
            }
            String name = nutanixVm.getName();
            String uuid = nutanixVm.getUuid();
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.vm.start", name, nutanixVm.toString());

            NutanixHost host = null;
            if (nutanixVm.getHostUuid() != null) {
                List<NutanixHost> hosts = hostService.getByUuid(di, nutanixVm.getHostUuid());
                // A host is used only when exactly one stored host matches; zero or several
                // matches leave the machine without a host.
                host = hosts.size() == 1 ? hosts.get(0) : null;
            }
            // For example, a powered-off machine with no host uuid under a discovery item with two
            // clusters ends in the unknown-cluster exception, and nothing is saved.
            NutanixCluster cluster = host != null ? host.getCluster() : resolveSingleCluster(di);

            List<VirtualMachine> vmList = getByDiscoveryItem(di, uuid);
            final VirtualMachine vm;
            if (vmList.isEmpty()) {
                // Added and an empty savepoint list are set only when the machine is first stored.
                vm = new VirtualMachine().setUuid(uuid).setAdded(context.getTimestamp()).setSavepoints(new ArrayList<>());
            } else if (vmList.size() == 1) {
                vm = vmList.get(0);
            } else {
                // Several stored machines with the same uuid under one discovery item stop the
                // discovery before anything is changed.
                throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.duplicate.uuid", uuid));
            }

            CollectDisksResponse disks = collectDisks(di, nutanixVm);
            CollectNicsResponse nics = collectNics(di, nutanixVm);

            // A missing vCPU count gives 0 cores, and missing cores per vCPU count as 1. For
            // example, 4 vCPUs with 2 cores each give a core count of 8.
            int vcpus = nutanixVm.getNumVcpus() == null ? 0 : nutanixVm.getNumVcpus();
            int coresPerVcpu = nutanixVm.getNumCoresPerVcpu() == null ? 1 : nutanixVm.getNumCoresPerVcpu();
            long capacityKb = 0L;
            // Sums the KiB sizes of the collected disks, which leave out CD-ROMs; a disk of
            // unknown size adds 0. Capacity and allocation are both set to this sum.
            for (CollectDisksResponse.DiskInfo disk : disks.getDiskList()) {
                capacityKb += disk.getSizeKb() == null ? 0L : disk.getSizeKb();
            }
            vm.setName(name)
                    .setCluster(cluster)
                    .setNutanixHost(host)
                    .setPowerState(NutanixUtils.fromNutanixPowerState(nutanixVm.getPowerState()))
                    .setCoreCount(vcpus * coresPerVcpu)
                    .setMemorySize(nutanixVm.getMemoryMb())
                    .setCapacityKb(capacityKb)
                    .setAllocatedKb(capacityKb)
                    .setSupported(disks.isVmDisksSupported())
                    .setUpdated(context.getTimestamp());
            // The IP list is rebuilt from the reported NICs on every discovery.
            vm.setIpAddresses(collectIpAddresses(nutanixVm));
            vm.setCondition(Hierarchical.CONDITION.NORMAL);
            // Disks and NICs are merged into the entity's own collections before the single save
            // below.
            applyDisks(vm, disks, context.getTimestamp());
            applyNics(vm, nics, context.getTimestamp());

            // One-element holder, because the lambda cannot assign a local variable; the caller
            // gets the entity returned by save.
            VirtualMachine[] saved = new VirtualMachine[1];
            gr.write(() -> {
                saved[0] = gr.save(vm);
                alerter.l7info(Options.prefixedBy(di), "nutanix.services.vm.end", name, saved[0].toString());
            });
            return saved[0];
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private NutanixCluster resolveSingleCluster(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(di);
        // Zero clusters and several clusters both fail, because the machine cannot be placed.
        if (clusters.size() != 1) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.vm.unknown.cluster"));
        }
        return clusters.get(0);
    }

    /**
     * CD-ROMs are left out. A disk shared with other machines or lying on a volume group cannot be
     * copied and makes the machine unsupported.
     */
    private CollectDisksResponse collectDisks(NutanixDiscoveryItem di, GetDtoUhuraVmConfigDTO nutanixVm) throws NutanixDiscoveryServiceException {
        List<CollectDisksResponse.DiskInfo> diskList = new ArrayList<>();
        boolean supported = true;
        if (nutanixVm.getVmDiskInfo() != null) {
            for (GetDtoUhuraVmConfigDTO.VmDiskInfo diskInfo : nutanixVm.getVmDiskInfo()) {
                // Only an explicit TRUE skips a disk, so a disk with a null CD-ROM flag is
                // collected.
                if (Boolean.TRUE.equals(diskInfo.getIsCdrom())) {
                    continue;
                }
                GetDtoUhuraVmConfigDTO.DiskAddress address = diskInfo.getDiskAddress();
                boolean shared = Boolean.TRUE.equals(diskInfo.getShared());
                boolean onVolumeGroup = address != null && address.getVolumeGroupUuid() != null;
                StorageContainer container = null;
                if (diskInfo.getStorageContainerUuid() != null) {
                    // A container not stored under this discovery item leaves the disk with no
                    // container; the lookup does not fail.
                    container = storageContainerService.getByUuid(di, diskInfo.getStorageContainerUuid());
                }
                // Besides being unshared and off any volume group, a valid disk needs an address
                // with a vmdisk uuid, because that uuid is the key applyDisks matches on.
                boolean valid = !shared && !onVolumeGroup && address != null && address.getVmdiskUuid() != null;
                // One invalid disk makes the whole machine unsupported; a machine with no disks
                // stays supported.
                supported &= valid;
                diskList.add(new CollectDisksResponse.DiskInfo()
                        .setUuid(address == null ? null : address.getVmdiskUuid())
                        .setName(address == null ? null : address.getDeviceBus() + "." + address.getDeviceIndex())
                        .setSizeKb(diskInfo.getSize() == null ? null : diskInfo.getSize() / 1024L)
                        .setStorageContainer(container)
                        .setShared(shared)
                        .setOnVolumeGroup(onVolumeGroup)
                        .setValid(valid));
            }
        }
        return new CollectDisksResponse(supported, diskList);
    }

    private CollectNicsResponse collectNics(NutanixDiscoveryItem di, GetDtoUhuraVmConfigDTO nutanixVm) throws NutanixDiscoveryServiceException {
        List<CollectNicsResponse.NicInfo> nicList = new ArrayList<>();
        if (nutanixVm.getVmNics() != null) {
            for (GetDtoUhuraVmConfigDTO.VmNicInfo nic : nutanixVm.getVmNics()) {
                Network network = null;
                if (nic.getNetworkUuid() != null) {
                    List<Network> networks = networkService.getByUuid(di, nic.getNetworkUuid());
                    // As with hosts, a network is set only for exactly one match; a NIC is still
                    // kept without one.
                    network = networks.size() == 1 ? networks.get(0) : null;
                }
                nicList.add(new CollectNicsResponse.NicInfo(nic.getMacAddress(), network));
            }
        }
        return new CollectNicsResponse(nicList);
    }

    private List<String> collectIpAddresses(GetDtoUhuraVmConfigDTO nutanixVm) {
        List<String> addresses = new ArrayList<>();
        if (nutanixVm.getVmNics() != null) {
            for (GetDtoUhuraVmConfigDTO.VmNicInfo nic : nutanixVm.getVmNics()) {
                if (nic.getIpAddresses() != null) {
                    // The NIC's address list wins when present. The single address is used only
                    // when the list is null, so an empty list hides it. Addresses seen on earlier
                    // NICs are skipped, and first-seen order is kept.
                    nic.getIpAddresses().stream().filter(ip -> !addresses.contains(ip)).forEach(addresses::add);
                } else if (nic.getIpAddress() != null && !addresses.contains(nic.getIpAddress())) {
                    addresses.add(nic.getIpAddress());
                }
            }
        }
        return addresses;
    }

    /**
     * Disks are matched to the stored ones by their vmdisk uuid; the stored disks no longer
     * reported are dropped.
     */
    private void applyDisks(VirtualMachine vm, CollectDisksResponse disks, DateTime timestamp) {
        Map<String, VirtualDisk> existing = new HashMap<>();
        if (vm.getVirtualDisks() == null) {
            vm.setVirtualDisks(new ArrayList<>());
        }
        for (VirtualDisk disk : vm.getVirtualDisks()) {
            // Stored disks indexed by identifier; a later disk with the same identifier replaces
            // an earlier one in the map.
            existing.put(disk.getDiskIdentifier(), disk);
        }
        List<VirtualDisk> result = new ArrayList<>();
        for (CollectDisksResponse.DiskInfo info : disks.getDiskList()) {
            // A disk with no vmdisk uuid looks up the null key, which HashMap allows, so it can
            // match a stored disk whose identifier is null.
            VirtualDisk disk = existing.get(info.getUuid());
            if (disk == null) {
                disk = new VirtualDisk().setDiskIdentifier(info.getUuid()).setVm(vm);
            }
            disk.setName(info.getName())
                    .setAddress(info.getName())
                    .setCapacityInKb(info.getSizeKb())
                    .setAllocatedInKb(info.getSizeKb())
                    .setStorageContainer(info.getStorageContainer())
                    .setValid(info.isValid())
                    .setUpdated(timestamp);
            disk.setCondition(Hierarchical.CONDITION.NORMAL);
            result.add(disk);
        }
        // The merge works in place on the stored list through VirtualDisk equality: disks no
        // longer reported are dropped, kept disks stay in their stored order, and new ones are
        // appended.
        vm.getVirtualDisks().retainAll(result);
        for (VirtualDisk disk : result) {
            if (!vm.getVirtualDisks().contains(disk)) {
                vm.getVirtualDisks().add(disk);
            }
        }
    }

    /**
     * NICs are matched to the stored ones by their MAC address.
     */
    private void applyNics(VirtualMachine vm, CollectNicsResponse nics, DateTime timestamp) {
        Map<String, VirtualNic> existing = new HashMap<>();
        if (vm.getVirtualNics() == null) {
            vm.setVirtualNics(new ArrayList<>());
        }
        for (VirtualNic nic : vm.getVirtualNics()) {
            existing.put(nic.getMac(), nic);
        }
        List<VirtualNic> result = new ArrayList<>();
        // NICs are named by their position in the reported order, starting at 1, so the third
        // reported NIC gets number 3, and a NIC's name can change when the order changes.
        int index = 1;
        for (CollectNicsResponse.NicInfo info : nics.getNicList()) {
            VirtualNic nic = existing.get(info.getMac());
            if (nic == null) {
                // The MAC address also serves as the uuid of a new NIC.
                nic = new VirtualNic().setMac(info.getMac()).setInstalledInVm(vm).setUuid(info.getMac());
            }
            nic.setName(Lang.get("nutanix.services.vm.nic.name", index++)).setNetwork(info.getNetwork()).setUpdated(timestamp);
            result.add(nic);
        }
        // Same in-place merge as for disks: NICs whose MAC is no longer reported are dropped, and
        // new ones are appended.
        vm.getVirtualNics().retainAll(result);
        for (VirtualNic nic : result) {
            if (!vm.getVirtualNics().contains(nic)) {
                vm.getVirtualNics().add(nic);
            }
        }
    }
}
