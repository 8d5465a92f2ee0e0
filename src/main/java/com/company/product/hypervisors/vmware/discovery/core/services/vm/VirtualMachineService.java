/*
 * Keeps the stored picture of virtual machines in step with the server and acts on machines
 * through it. Discovery looks up the stored record by item and morId, fills it from the server's
 * configuration and runtime, then rebuilds the disks and network cards. Related hosts, datastores,
 * networks, folders and pools are resolved through the context maps first and through stored
 * lookups second; the record is saved and its tags are discovered last. Server operations open a
 * connection for each call, wait on the vSphere task through checkTask and, for power changes,
 * save the new state in a separate write. Every public method reports failures only as
 * VirtualMachineServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for virtual machines: their discovery with disks and network cards, their power and
 * snapshots on the server, and the queries on the stored ones.
 */
@Service("VmwareVirtualMachineService")
public class VirtualMachineService {

    /**
     * Both the create and the removal report for a snapshot send this same integration object
     * type.
     */
    private static final String GENERIC_VOLATILE_OBJECT_TYPE = "GENERIC";

    /**
     * Receives the info and warning messages, keyed by message keys, that discovery, snapshot
     * creation and removal write.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * All reads, writes and reattachments of stored entities go through this resolver. Detached
     * machines are reattached before they are changed.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only as a fallback when the discovery context does not hold the host a machine runs on.
     */
    @Autowired
    private EsxHostService esxHostService;
    /**
     * Fallback lookup for datastores that the discovery context does not hold.
     */
    @Autowired
    private DatastoreService datastoreService;
    /**
     * Fallback lookup for networks that the discovery context does not hold.
     */
    @Autowired
    private NetworkService networkService;
    /**
     * Discovers the machine's tags once the machine has been saved, unless the context asks to
     * skip tags.
     */
    @Autowired
    private TagService tagService;
    /**
     * Keeps the records of snapshots taken by jobs; see createSnapshotVolatileObject and
     * reportSnapshotVolatileObjectRemoval.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    // *****************************************************************************************************************
    // discovery
    // *****************************************************************************************************************

    /**
     * Stores the machine as the server describes it, with its disks and network cards. The host,
     * folder, pool, datastores and networks it uses are taken from the context, or from the stored
     * inventory of the item when the context does not hold them.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine discover(DiscoveryRequest request) throws VirtualMachineServiceException {
        // The method is transactional with rollbackFor Throwable, so a failure anywhere, including
        // during tag discovery, undoes the machine and device changes made in this call.
        try {
            DiscoveryContext context = request.getContext();
            com.vmware.vim25.mo.VirtualMachine vmwareVm = request.getTarget();
            // The morId is the key that matches the server's machine to its stored record within
            // one discovery item.
            String morId = vmwareVm.getMOR().getValue();
            VmwareDiscoveryItem di = context.getDi();
            VirtualMachineConfigInfo config = vmwareVm.getConfig();
            // Without a configuration there is nothing to store, so the method fails early with a
            // localized message naming the morId. The first catch below rethrows it unchanged.
            if (config == null) {
                throw new VirtualMachineServiceException(Lang.get("vmware.services.discovery.vm.no.config", morId));
            }
            // When several stored machines of the item share the morId, only the first in the
            // collection is updated. An empty result starts a new record.
            Collection<VirtualMachine> stored = getByDiscoveryItem(di, morId);
            VirtualMachine vm = stored.isEmpty() ? new VirtualMachine() : stored.iterator().next();

            VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
            // The host stays null when the runtime or its host reference is missing, and then the
            // cluster below is null as well.
            EsxHost host = runtime == null || runtime.getHost() == null ? null : resolveHost(context, runtime.getHost().getValue());
            // Every discovery overwrites these fields and resets the condition to NORMAL. For the
            // OS type, any non-null guest id that isWindowsPlatform rejects is stored as LINUX;
            // UNKNOWN applies only to a null guest id that is not Windows.
            vm.setName(StringUtils.unescapeVmwareUrlChars(vmwareVm.getName()))
                    .setUuid(config.getUuid())
                    .setInstanceUuid(config.getInstanceUuid())
                    .setGuestId(config.getGuestId())
                    .setOsType(VmwareUtils.isWindowsPlatform(config.getGuestId()) ? VirtualMachine.OS_TYPE.WINDOWS
                            : config.getGuestId() == null ? VirtualMachine.OS_TYPE.UNKNOWN : VirtualMachine.OS_TYPE.LINUX)
                    .setIsTemplate(config.isTemplate())
                    .setCbtEnabled(config.getChangeTrackingEnabled())
                    .setHwVersion(parseHwVersion(config.getVersion()))
                    .setVmPath(config.getFiles() == null ? null : config.getFiles().getVmPathName())
                    .setPowerState(VmwareUtils.convertPowerState(runtime == null ? null : runtime.getPowerState()))
                    .setDatacenter(context.getDatacenter())
                    .setHost(host)
                    .setCluster(host == null ? null : host.getCluster())
                    .setFolder(resolveFolder(context, vmwareVm.getParent()))
                    .setResourcePool(resolvePool(context, vmwareVm.getResourcePool()))
                    .setConfigLocation(resolveConfigLocation(context, vmwareVm))
                    .setIpAddresses(collectIpAddresses(vmwareVm.getGuest()))
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            // The memory is cast to long before it is multiplied, so large sizes do not overflow.
            // For example, 4096 MB gives 4096 * 1024 * 1024 = 4,294,967,296 bytes, which is above
            // the int maximum. Without hardware info, the core count and memory keep their earlier
            // values.
            if (config.getHardware() != null) {
                vm.setCoreCount(config.getHardware().getNumCPU())
                        .setMemorySize((long) config.getHardware().getMemoryMB() * 1024 * 1024);
            }
            // The context timestamp is used, so every object touched in one discovery run gets the
            // same updated time.
            vm.setUpdated(context.getTimestamp());
            // A null id means the record has never been saved, so identity, the added date, the
            // support flag and the replication state are set only once. The empty lists are needed
            // because updateDevices iterates over them and clears them.
            if (vm.getId() == null) {
                vm.setMorId(morId)
                        .setAdded(DatetimeUtils.getCurrentDatetime())
                        .setSupported(true)
                        .setVirtualDisks(new ArrayList<>())
                        .setVirtualNics(new ArrayList<>())
                        .setSavepoints(new ArrayList<>());
                vm.setReplicationState(VirtualMachine.REPLICATION_STATE.NORMAL);
            }
            // Null hardware gives null devices, and that empties the machine's disk and card
            // lists.
            updateDevices(context, vm, config.getHardware() == null ? null : config.getHardware().getDevice());
            // The instance that save returns is kept, so tag discovery and the caller work with
            // the saved entity.
            vm = gr.save(vm);
            if (!context.isSkipTagDiscovery()) {
                tagService.discoverVmTags(vm, vmwareVm, context);
            }
            alerter.l7info("vmware.services.discovery.found.vm", vm.getName(), vm.getMorId());
            return vm;
        } catch (VirtualMachineServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Replaces the stored disks and network cards with those the server reports; the size of the
     * machine is the sum of its disks.
     */
    private void updateDevices(DiscoveryContext context, VirtualMachine vm, VirtualDevice[] devices) throws Exception {
        // Old disks are indexed by their identifier, which is the device key as a string. A disk
        // reported with the same key reuses its stored record. If identifiers repeat, the later
        // disk replaces the earlier one in the map.
        Map<String, VirtualDisk> oldDisks = new HashMap<>();
        for (VirtualDisk disk : vm.getVirtualDisks()) {
            oldDisks.put(disk.getDiskIdentifier(), disk);
        }
        Map<String, VirtualNic> oldNics = new HashMap<>();
        for (VirtualNic nic : vm.getVirtualNics()) {
            oldNics.put(nic.getNicIdentifier(), nic);
        }
        // The lists are cleared before they are rebuilt, so a device the server no longer reports
        // drops out of the machine's lists.
        vm.getVirtualDisks().clear();
        vm.getVirtualNics().clear();
        long capacity = 0;
        // A null device array counts as no devices, so both lists end up empty and the capacity
        // ends up 0.
        for (VirtualDevice device : devices == null ? new VirtualDevice[0] : devices) {
            // When a device has no device info, its key serves as the label.
            String key = String.valueOf(device.getKey());
            String label = device.getDeviceInfo() == null ? key : device.getDeviceInfo().getLabel();
            // The fully qualified name is the vSphere disk type; the short name VirtualDisk is the
            // stored model.
            if (device instanceof com.vmware.vim25.VirtualDisk) {
                VirtualDisk disk = oldDisks.containsKey(key) ? oldDisks.get(key) : new VirtualDisk().setDiskIdentifier(key);
                // The allocated size is set to the full capacity, so thin disks also report their
                // whole size.
                long capacityInKb = ((com.vmware.vim25.VirtualDisk) device).getCapacityInKB();
                String diskMode = diskMode(device.getBacking());
                disk.setName(StringUtils.unescapeVmwareUrlChars(label))
                        .setCapacityInKb(capacityInKb)
                        .setAllocatedInKb(capacityInKb)
                        .setDiskMode(diskMode)
                        .setIndependent(VmwareConstants.DISK_MODE_INDEP1.equals(diskMode) || VmwareConstants.DISK_MODE_INDEP2.equals(diskMode))
                        .setRdm(device.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo
                                && (VmwareConstants.DISK_COMPATIBILITY_PHYSICAL1.equals(((VirtualDiskRawDiskMappingVer1BackingInfo) device.getBacking()).getCompatibilityMode())
                                || VmwareConstants.DISK_COMPATIBILITY_PHYSICAL2.equals(((VirtualDiskRawDiskMappingVer1BackingInfo) device.getBacking()).getCompatibilityMode())))
                        .setThinDiskMode(device.getBacking() instanceof VirtualDiskFlatVer2BackingInfo
                                && Boolean.TRUE.equals(((VirtualDiskFlatVer2BackingInfo) device.getBacking()).getThinProvisioned()))
                        .setVm(vm)
                        .setUpdated(context.getTimestamp());
                disk.setCondition(Hierarchical.CONDITION.NORMAL);
                // Only file-backed disks update the file name and datastore. Other backings leave
                // whatever a reused record already held.
                if (device.getBacking() instanceof VirtualDeviceFileBackingInfo) {
                    VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) device.getBacking();
                    disk.setFileName(backing.getFileName())
                            .setDatastore(backing.getDatastore() == null ? null : resolveDatastore(context, backing.getDatastore().getValue()));
                }
                // The sizes are in KB. For example, disks of 10,485,760 KB and 20,971,520 KB sum
                // to 31,457,280 KB.
                capacity += capacityInKb;
                vm.getVirtualDisks().add(disk);
            } else if (device instanceof VirtualEthernetCard) {
                // Cards are matched by the same string device key as disks, so a card keeps its
                // stored record while its key stays the same.
                VirtualNic nic = oldNics.containsKey(key) ? oldNics.get(key) : new VirtualNic().setNicIdentifier(key);
                // Only a standard network backing gives a network reference. Any other backing
                // stores a null network, which replaces the previous one.
                ManagedObjectReference network = device.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo
                        ? ((VirtualEthernetCardNetworkBackingInfo) device.getBacking()).getNetwork() : null;
                nic.setName(StringUtils.unescapeVmwareUrlChars(label))
                        .setMac(((VirtualEthernetCard) device).getMacAddress())
                        .setNetwork(network == null ? null : resolveNetwork(context, network.getValue()))
                        .setVm(vm)
                        .setUpdated(context.getTimestamp());
                nic.setCondition(Hierarchical.CONDITION.NORMAL);
                vm.getVirtualNics().add(nic);
            }
        }
        // The machine's capacity and allocated size both equal the sum of its disks. Network cards
        // add nothing, and a machine with no disks gets 0.
        vm.setCapacityKb(capacity).setAllocatedKb(capacity);
    }

    /**
     * Reads the disk mode from any of the five disk backing types. Any other backing, or null,
     * gives null.
     */
    private static String diskMode(Object backing) {
        if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
            return ((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode();
        } else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
            return ((VirtualDiskSparseVer1BackingInfo) backing).getDiskMode();
        } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
            return ((VirtualDiskSparseVer2BackingInfo) backing).getDiskMode();
        } else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
            return ((VirtualDiskSeSparseBackingInfo) backing).getDiskMode();
        } else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getDiskMode();
        }
        return null;
    }

    /**
     * "vmx-19" gives 19; anything else gives null.
     */
    public static Long parseHwVersion(String version) {
        // For example, "vmx-13" gives 13 and null gives null. A suffix that is not a number, as in
        // "vmx-" alone, makes Long.valueOf throw, and discover then wraps that in its own
        // exception.
        return version != null && version.startsWith("vmx-") ? Long.valueOf(version.substring("vmx-".length())) : null;
    }

    /**
     * Collects the addresses of each guest card in the order reported, keeping duplicates. The
     * guest's single address is used only when no card gave any. getPrimaryIpAddress returns the
     * first entry, so the order matters.
     */
    private static List<String> collectIpAddresses(GuestInfo guest) {
        List<String> result = new ArrayList<>();
        if (guest != null && guest.getNet() != null) {
            for (GuestNicInfo nic : guest.getNet()) {
                if (nic.getIpAddress() != null) {
                    result.addAll(List.of(nic.getIpAddress()));
                }
            }
        }
        if (result.isEmpty() && guest != null && guest.getIpAddress() != null) {
            result.add(guest.getIpAddress());
        }
        return result;
    }

    /**
     * The context map wins. If the map is null or lacks the morId, the first stored host of the
     * item with that morId is used; none gives null.
     */
    private EsxHost resolveHost(DiscoveryContext context, String morId) throws Exception {
        EsxHost host = context.getEsxHosts() == null ? null : context.getEsxHosts().get(morId);
        if (host == null) {
            List<EsxHost> hosts = esxHostService.getByDi(context.getDi(), morId);
            host = hosts.isEmpty() ? null : hosts.get(0);
        }
        return host;
    }

    /**
     * Same lookup order as resolveHost: the context map first, then the first stored datastore of
     * the item with that morId.
     */
    private Datastore resolveDatastore(DiscoveryContext context, String morId) throws Exception {
        Datastore ds = context.getDatastores() == null ? null : context.getDatastores().get(morId);
        if (ds == null) {
            List<Datastore> found = datastoreService.getByDi(context.getDi(), morId);
            ds = found.isEmpty() ? null : found.get(0);
        }
        return ds;
    }

    /**
     * Same lookup order as resolveHost: the context map first, then the first stored network of
     * the item with that morId.
     */
    private Network resolveNetwork(DiscoveryContext context, String morId) throws Exception {
        Network network = context.getNetworks() == null ? null : context.getNetworks().get(morId);
        if (network == null) {
            List<Network> found = networkService.getByDi(context.getDi(), morId);
            network = found.isEmpty() ? null : found.get(0);
        }
        return network;
    }

    /**
     * Only a Folder parent yields a folder; any other parent type stores no folder.
     */
    private Folder resolveFolder(DiscoveryContext context, com.vmware.vim25.mo.ManagedEntity parent) {
        if (!(parent instanceof com.vmware.vim25.mo.Folder)) {
            return null;
        }
        String morId = parent.getMOR().getValue();
        Folder folder = context.getFolders() == null ? null : context.getFolders().get(morId);
        if (folder == null) {
            // The fallback searches stored folders by morId and the context datacenter. The loop
            // keeps the last match, so with several matches the last one returned wins.
            for (Folder candidate : gr.getMultipleByAttribute(Folder.class, null, "morId", morId, "datacenter", context.getDatacenter())) {
                folder = candidate;
            }
        }
        return folder;
    }

    /**
     * A machine with no pool gets null. Otherwise the lookup works like resolveFolder: the context
     * map first, then the last stored pool that matches the morId and datacenter.
     */
    private ResourcePool resolvePool(DiscoveryContext context, com.vmware.vim25.mo.ResourcePool vmwarePool) {
        if (vmwarePool == null) {
            return null;
        }
        String morId = vmwarePool.getMOR().getValue();
        ResourcePool pool = context.getResourcePools() == null ? null : context.getResourcePools().get(morId);
        if (pool == null) {
            for (ResourcePool candidate : gr.getMultipleByAttribute(ResourcePool.class, null, "morId", morId, "datacenter", context.getDatacenter())) {
                pool = candidate;
            }
        }
        return pool;
    }

    /**
     * The datastore of the configuration file: the one named in "[name] path", else the first of the
     * machine.
     */
    private Datastore resolveConfigLocation(DiscoveryContext context, com.vmware.vim25.mo.VirtualMachine vmwareVm) throws Exception {
        // A path such as "[ds1] vm/vm.vmx" matches the datastore named ds1. The brackets are part
        // of the prefix, so "[ds10] ..." does not match ds1. With no match the first datastore is
        // used, and with none the result is null.
        com.vmware.vim25.mo.Datastore[] datastores = vmwareVm.getDatastores();
        String path = vmwareVm.getConfig().getFiles() == null ? null : vmwareVm.getConfig().getFiles().getVmPathName();
        for (com.vmware.vim25.mo.Datastore ds : datastores) {
            if (path != null && path.startsWith("[" + ds.getName() + "]")) {
                return resolveDatastore(context, ds.getMOR().getValue());
            }
        }
        return datastores.length == 0 ? null : resolveDatastore(context, datastores[0].getMOR().getValue());
    }

    // *****************************************************************************************************************
    // operations on the server
    // *****************************************************************************************************************

    /**
     * Starts the machine; unless initiateOnly, waits until it runs.
     */
    public void powerOnVm(VirtualMachine vm, boolean initiateOnly) throws VirtualMachineServiceException {
        // Each call opens its own connection from the stored machine and closes it on exit.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            // No target host is passed, so the server chooses where the machine starts.
            Task task = VmwareUtils.createVm(vm.getMorId(), si).powerOnVM_Task(null);
            // With initiateOnly the task is not waited on, and the stored state is set to ON while
            // the task may still be running or may still fail.
            if (!initiateOnly) {
                checkTask(task, "vmware.services.vm.power.on.failed");
            }
            // The power state is saved in its own write through setPowerState, after the server
            // call, so a failed wait leaves the stored state unchanged.
            setPowerState(vm, VmSummaryProvider.POWER_STATE.ON);
        } catch (VirtualMachineServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Mirrors powerOnVm: it starts the power-off task, waits unless initiateOnly, then stores OFF.
     */
    public void powerOffVm(VirtualMachine vm, boolean initiateOnly) throws VirtualMachineServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            Task task = VmwareUtils.createVm(vm.getMorId(), si).powerOffVM_Task();
            if (!initiateOnly) {
                checkTask(task, "vmware.services.vm.power.off.failed");
            }
            setPowerState(vm, VmSummaryProvider.POWER_STATE.OFF);
        } catch (VirtualMachineServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    private void setPowerState(VirtualMachine vm, VmSummaryProvider.POWER_STATE powerState) throws Exception {
        // The machine is reattached inside the write, so the change lands on the managed copy and
        // the caller's object is not modified. The time stamped is the current time, not a
        // discovery timestamp.
        gr.write(() -> {
            VirtualMachine attached = gr.reattach(vm);
            attached.setPowerState(powerState).setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(attached);
        });
    }

    /**
     * True when the server reports the machine powered off.
     */
    public boolean isPoweredOff(VirtualMachine vm) throws VirtualMachineServiceException {
        // A missing runtime, and any state other than POWERED_OFF, including suspended, gives
        // false.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            VirtualMachineRuntimeInfo runtime = VmwareUtils.createVm(vm.getMorId(), si).getRuntime();
            return runtime != null && VirtualMachinePowerState.POWERED_OFF.equals(runtime.getPowerState());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Powers the machine off when it runs and deletes it with its files.
     */
    public void destroyVm(VirtualMachine vm) throws VirtualMachineServiceException {
        // The machine is powered off before the destroy task starts, and the destroy task is
        // waited on. The stored record stays in place; remove deletes it.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            VmwareUtils.powerOffProperly(vmwareVm);
            checkTask(vmwareVm.destroy_Task(), "vmware.services.vm.destroy.failed");
        } catch (VirtualMachineServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Drops a machine from the server's inventory and keeps its files.
     */
    public void unregisterVm(VmwareDiscoveryItem di, String morId) throws VirtualMachineServiceException {
        // The connection comes from the discovery item and the machine is addressed by morId, so
        // no stored machine is needed. Stored records are not touched here.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            VmwareUtils.createVm(morId, si).unregisterVM();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Takes a snapshot named by snapshotId; false when the server could not take it.
     */
    public boolean createSnapshot(VirtualMachine vm, String snapshotId, String description) throws VirtualMachineServiceException {
        // snapshotId becomes the snapshot's name on the server, and findSnapshot later looks it up
        // by that name. The snapshot is taken without memory and without quiescing. A failed task
        // gives false and a warning; any thrown error is wrapped.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            Task task = VmwareUtils.createVm(vm.getMorId(), si).createSnapshot_Task(snapshotId, description, false, false);
            boolean created = "success".equalsIgnoreCase(task.waitForTask());
            if (!created) {
                alerter.l7warn("vmware.services.vm.snapshot.create.failed", vm.getName(), VmwareUtils.getTaskFailureReason(task));
            }
            return created;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public void removeSnapshot(VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            // The snapshot is removed without removing its children and with disk consolidation
            // requested. The task is waited on.
            checkTask(findSnapshot(si, vm, snapshotId).removeSnapshot_Task(false, true), "vmware.services.vm.snapshot.remove.failed");
        } catch (VirtualMachineServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public void revertVmToSnapshot(VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            // No host is named, and the power-on after the revert is not suppressed. The task is
            // waited on.
            checkTask(findSnapshot(si, vm, snapshotId).revertToSnapshot_Task(null, false), "vmware.services.vm.snapshot.revert.failed");
        } catch (VirtualMachineServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    private VirtualMachineSnapshot findSnapshot(ServiceInstance si, VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
        // The snapshot tree is searched by name. A machine with no snapshots, or with no match,
        // leads to an exception naming both the snapshot id and the machine.
        VirtualMachineSnapshotInfo info = VmwareUtils.createVm(vm.getMorId(), si).getSnapshot();
        VirtualMachineSnapshotTree node = info == null ? null : findByName(info.getRootSnapshotList(), snapshotId);
        if (node == null) {
            throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.snapshot.not.found", snapshotId, vm.getName()));
        }
        // The managed snapshot is built on the caller's connection, so that connection must stay
        // open until the task has been waited on. The callers do this inside their try blocks.
        return new VirtualMachineSnapshot(si.getServerConnection(), node.getSnapshot());
    }

    /**
     * Searches depth first, checking each node before its children. The first match wins: if a
     * root and its child share a name, the root is returned.
     */
    private static VirtualMachineSnapshotTree findByName(VirtualMachineSnapshotTree[] nodes, String name) {
        if (nodes == null) {
            return null;
        }
        for (VirtualMachineSnapshotTree node : nodes) {
            if (name.equals(node.getName())) {
                return node;
            }
            VirtualMachineSnapshotTree found = findByName(node.getChildSnapshotList(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Blocks until the task ends. Any result other than success throws the service's own
     * exception, with the server's failure reason in a localized message, and the callers' first
     * catch lets it through unchanged.
     */
    private static void checkTask(Task task, String messageKey) throws Exception {
        if (!"success".equalsIgnoreCase(task.waitForTask())) {
            throw new VirtualMachineServiceException(Lang.get(messageKey, VmwareUtils.getTaskFailureReason(task)));
        }
    }

    /**
     * Records the snapshot, so that it is removed if the job that took it cannot.
     */
    public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
        try {
            // The snapshot id serves as both identifier and name. The parent is the stored
            // machine's id as a string.
            volatileObjectService.create(new ReportObjectCreatedRequest()
                    .setHvType(VmwareConstants.HV_TYPE)
                    .setIntegrationObjectType(GENERIC_VOLATILE_OBJECT_TYPE)
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId)
                    .setParentType(VmwareConstants.TYPE.VM)
                    .setParentIdentifier(String.valueOf(vm.getId())));
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
        try {
            // Uses the same hypervisor type, integration type, object type, identifier and parent
            // as the create report, but sends no name.
            volatileObjectService.reportRemoval(new ReportObjectRemovedRequest()
                    .setHvType(VmwareConstants.HV_TYPE)
                    .setIntegrationObjectType(GENERIC_VOLATILE_OBJECT_TYPE)
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setParentType(VmwareConstants.TYPE.VM)
                    .setParentIdentifier(String.valueOf(vm.getId())));
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    // *****************************************************************************************************************
    // stored machines
    // *****************************************************************************************************************

    /**
     * Adds the savepoints a job made of the machine.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine addSavepoint(VirtualMachine vm, String[] savepointUuids, DateTime created) throws VirtualMachineServiceException {
        try {
            // Each uuid becomes a new savepoint with the same creation time. Duplicate uuids are
            // added twice, and an empty array saves the machine unchanged.
            vm = gr.reattach(vm);
            for (String uuid : savepointUuids) {
                Savepoint savepoint = new Savepoint();
                savepoint.setUuid(uuid);
                savepoint.setCreated(created);
                vm.getSavepoints().add(savepoint);
            }
            return gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The machine is reattached first. A null updated time is replaced by the current time.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, DateTime updated) throws VirtualMachineServiceException {
        try {
            vm = gr.reattach(vm);
            vm.setCondition(condition);
            vm.setUpdated(updated == null ? DatetimeUtils.getCurrentDatetime() : updated);
            gr.save(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The morId alone can match machines of other items, so only machines whose item id equals
     * di's are kept. A null di gives an empty result.
     */
    public Collection<VirtualMachine> getByDiscoveryItem(VmwareDiscoveryItem di, String morId) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> result = new ArrayList<>();
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "morId", morId)) {
                if (di != null && di.getId().equals(vm.getDiscoveryItem().getId())) {
                    result.add(vm);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The machines of the host; withReplicas also keeps the replicas.
     */
    public List<VirtualMachine> getByEsxHost(EsxHost host, boolean withReplicas, VirtualMachine.VM_TYPE_FILTER filter)
            throws VirtualMachineServiceException {
        try {
            // The results are sorted by name ignoring case, and filter keeps that order.
            return filter(gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "host", host), withReplicas, filter);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public List<VirtualMachine> getByCluster(Cluster cluster, boolean withReplicas, VirtualMachine.VM_TYPE_FILTER filter)
            throws VirtualMachineServiceException {
        try {
            return filter(gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "cluster", cluster), withReplicas, filter);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Replicas are dropped unless withReplicas is set; the type filter then decides for each
     * remaining machine.
     */
    private static List<VirtualMachine> filter(List<VirtualMachine> vms, boolean withReplicas, VirtualMachine.VM_TYPE_FILTER filter) {
        List<VirtualMachine> result = new ArrayList<>();
        for (VirtualMachine vm : vms) {
            if ((withReplicas || !vm.isReplica()) && filter.accepts(vm)) {
                result.add(vm);
            }
        }
        return result;
    }

    /**
     * The number of machines and of templates on the host.
     */
    public Pair<Integer, Integer> countByEsxHost(EsxHost host, boolean withReplicas) throws VirtualMachineServiceException {
        // Runs two queries. The pair holds the machine count first and the template count second;
        // for example, 5 machines and 2 templates give (5, 2).
        int vms = getByEsxHost(host, withReplicas, VirtualMachine.VM_TYPE_FILTER.VM).size();
        int templates = getByEsxHost(host, withReplicas, VirtualMachine.VM_TYPE_FILTER.TEMPLATE).size();
        return new ImmutablePair<>(vms, templates);
    }

    /**
     * Counts every stored machine of the cluster, including replicas and templates, because no
     * filter is applied, unlike getByCluster.
     */
    public int countDescendantsByCluster(Cluster cluster) throws VirtualMachineServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, null, "cluster", cluster);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The machine of the item with the BIOS UUID; when several share it, the one that has one of the
     * addresses.
     */
    public VirtualMachine getByBiosUuid(VmwareDiscoveryItem di, String biosUuid, List<InetAddress> addresses)
            throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> candidates = new ArrayList<>();
            // The uuid attribute holds the configuration UUID that discover stores.
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", biosUuid)) {
                if (di.getId().equals(vm.getDiscoveryItem().getId())) {
                    candidates.add(vm);
                }
            }
            if (candidates.size() > 1 && addresses != null) {
                for (VirtualMachine vm : candidates) {
                    for (InetAddress address : addresses) {
                        if (vm.getIpAddresses().contains(address.getHostAddress())) {
                            return vm;
                        }
                    }
                }
            }
            return candidates.isEmpty() ? null : candidates.get(0);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The first address the guest reports, or null.
     */
    @Transactional(readOnly = true)
    public String getPrimaryIpAddress(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            // The first entry is the first address of the first guest card, or the guest's single
            // address if no card gave one.
            List<String> addresses = gr.reattach(vm).getIpAddresses();
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * True when the machine is managed by a vCenter rather than by a standalone host.
     */
    @Transactional(readOnly = true)
    public boolean hasVcenterParent(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            // The result is the negation of the datacenter's standalone flag.
            return !gr.reattach(vm).getDatacenter().isStandalone();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The primary of the fault tolerance group of a secondary machine: the machine of the item whose
     * instance UUID is listed in the group and that is the primary.
     */
    @Transactional(readOnly = true)
    public VirtualMachine getPrimaryVm(VirtualMachine secondary) throws VirtualMachineServiceException {
        try {
            secondary = gr.reattach(secondary);
            // The instance UUIDs come from the secondary's fault tolerance group. The first stored
            // machine that has one of them, is marked primary and belongs to the same item is
            // returned. No match gives null.
            for (String instanceUuid : secondary.getFaultToleranceConfigInfo().getInstanceUuids()) {
                for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "instanceUuid", instanceUuid)) {
                    if (vm.getFaultToleranceConfigInfo() != null && vm.getFaultToleranceConfigInfo().isPrimary()
                            && vm.getDiscoveryItem().getId().equals(secondary.getDiscoveryItem().getId())) {
                        return vm;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Removes the stored machine; with asNotFound it is logged as gone from its server.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(VirtualMachine vm, boolean asNotFound) throws VirtualMachineServiceException {
        try {
            // The message is written before removal, so the name and morId are still readable.
            vm = gr.reattach(vm);
            if (asNotFound) {
                alerter.l7info("vmware.services.discovery.vm.removed", vm.getName(), vm.getMorId());
            }
            gr.remove(vm);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public void removeAllByEsxHost(EsxHost host) throws VirtualMachineServiceException {
        try {
            // Removes every stored machine that points at the host, templates and replicas
            // included, without reattaching them and without any message.
            gr.remove(gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host));
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * The machine the vid names, or null.
     */
    public VirtualMachine getByVid(String vid) throws VirtualMachineServiceException {
        try {
            // The cast means a vid that names an object of another type fails with a
            // ClassCastException, which is wrapped like any other error.
            return (VirtualMachine) InventoryUtils.get(gr, vid);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }
}
