/*
 * Keeps Hyper-V machines in the inventory in step with their host and acts on them. discover takes
 * the computer system, host and discovery item of a request and queries the VM's own WMI
 * connection for its settings, memory, processor and network ports. It matches an existing record
 * by instance id, else by BIOS, chassis and MAC identity, and overwrites its fields. It then
 * reconciles the disk and NIC child lists and saves. The other public methods either change stored
 * state inside gr write or read blocks, or act on the live machine through a HypervService built
 * for the VM: power, destroy, checkpoints and finding the cluster node that owns it.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.VmDiscoveryContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectServiceIntegration;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_GuestNetworkAdapterConfiguration;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;

/**
 * The Hyper-V machines of the inventory: their discovery from the host's WMI data, and the actions on them (power,
 * checkpoints, destroy).
 */
@Service("HypervVirtualMachineService")
public class VirtualMachineService {

    /**
     * Namespace of most queries here; disk file sizes are read from the CIMV2 namespace, and
     * cluster resources from root/MSCluster.
     */
    private static final String NAMESPACE = WmiObject.NAMESPACE_VIRTUALIZATION;
    private static final int RESOURCE_TYPE_DISK_IMAGE = 31;
    private static final int REQUESTED_STATE_ON = 2;
    private static final int REQUESTED_STATE_OFF = 3;
    /**
     * Five minutes, the longest changePowerState waits for the target state when it is asked to
     * wait.
     */
    private static final long POWER_WAIT_MILLIS = 5 * 60 * 1000L;
    /**
     * Captures the quoted Name value in a switch reference; updateNics uses it to look up the
     * network.
     */
    private static final Pattern SWITCH_NAME = Pattern.compile("Name=\"([^\"]+)\"");

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private HypervIdentificationService identificationService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private PathService pathService;

    @Autowired
    private HostService hostService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Reads the machine from the host and stores it under the host of the request: a machine found again (by its
     * id, else by its identity) is updated, any other one is added.
     */
    public VirtualMachine discover(VmDiscoveryRequest request) throws HypervDiscoveryServiceException {
        try {
            Msvm_ComputerSystem cs = request.getComputerSystem();
            HypervDiscoveryItem di = request.getDi();
            HypervHost host = request.getHost();
            String vmName = cs.getName();
            WsmanConnection connection = connectionOf(cs);
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.vm.start", cs.getElementName(), vmName);

            // Only the realized system settings of this VM are read, not its snapshot settings.
            // When no row matches, settings is null and every value() read from it yields null.
            Map<String, List<String>> settings = first(connection.query(NAMESPACE, "SELECT * FROM Msvm_VirtualSystemSettingData WHERE VirtualSystemIdentifier='"
                    + WmiObject.quote(vmName) + "' AND VirtualSystemType='Microsoft:Hyper-V:System:Realized'"));
            // The memory comes from the context map when the batch supplied one, which saves a
            // query per VM.
            Long memoryMb = readMemory(connection, vmName, request.getVmDiscoveryContext());
            Map<String, List<String>> processor = first(connection.query(NAMESPACE, "SELECT * FROM Msvm_ProcessorSettingData WHERE InstanceID LIKE 'Microsoft:"
                    + WmiObject.quote(vmName) + "%'"));
            List<Map<String, List<String>>> ports = new ArrayList<>();
            // Synthetic and emulated adapters are collected into one list, synthetic ones first.
            // The same list later feeds updateNics, so the ports are queried only once.
            for (String portClass : new String[]{"Msvm_SyntheticEthernetPortSettingData", "Msvm_EmulatedEthernetPortSettingData"}) {
                for (Element e : connection.query(NAMESPACE, "SELECT * FROM " + portClass + " WHERE InstanceID LIKE 'Microsoft:" + WmiObject.quote(vmName) + "%'")) {
                    ports.add(WsmanConnection.properties(e));
                }
            }
            List<String> macs = new ArrayList<>();
            // The formatted MACs serve only the identity fallback below; updateNics formats each
            // address again itself.
            ports.forEach(p -> macs.add(formatMac(value(p, "Address"))));

            InstanceId instanceId = cs.getInstanceId();
            // The cluster resource query runs only when the host belongs to a cluster; otherwise
            // the VM is never marked clustered.
            boolean clustered = host.getCluster() != null && isClustered(connection, cs.getElementName());
            // The lookup by instance id comes first. When it finds nothing, the VM is sought by
            // its BIOS, chassis, version and MAC identity, so a machine whose id changed can still
            // be found.
            VirtualMachine vm = identificationService.findLocalVm(instanceId.getInstanceId(), di, host, clustered);
            if (vm == null) {
                VmIdentityInfo identity = new VmIdentityInfo(cs.getElementName(), instanceId.getInstanceId(), value(settings, "BIOSGUID"),
                        value(settings, "BIOSSerialNumber"), value(settings, "ChassisAssetTag"), value(settings, "ChassisSerialNumber"),
                        value(settings, "Version"), macs);
                vm = identificationService.findLocalVm(identity, di);
            }
            boolean isNew = vm == null;
            if (isNew) {
                vm = new VirtualMachine().setAdded(request.getTimestamp()).setVirtualDisks(new ArrayList<>()).setVirtualNics(new ArrayList<>());
            } else {
                // A found VM is reattached so that the changes below and the save act on a
                // session-bound instance.
                vm = gr.reattach(vm);
            }

            // readKvp gives an empty map when the exchange data cannot be read. The OS type then
            // falls to UNKNOWN and native app-aware support to false.
            Map<String, String> kvp = readKvp(cs);
            String osName = kvp.get("OSName");
            vm.setName(cs.getElementName())
                    .setUuid(instanceId.getInstanceId())
                    .setBiosGuid(value(settings, "BIOSGUID"))
                    .setBiosSerialNumber(value(settings, "BIOSSerialNumber"))
                    .setChassisAssetTag(value(settings, "ChassisAssetTag"))
                    .setChassisSerialNumber(value(settings, "ChassisSerialNumber"))
                    .setHwVersion(value(settings, "Version"))
                    .setConfigLocation(value(settings, "ConfigurationDataRoot"))
                    .setOsType(osName == null ? VirtualMachine.OS_TYPE.UNKNOWN : osName.toLowerCase().contains("windows")
                            ? VirtualMachine.OS_TYPE.WINDOWS : VirtualMachine.OS_TYPE.LINUX)
                    .setCoreCount(processor == null ? null : toInt(value(processor, "VirtualQuantity")))
                    .setMemorySize(memoryMb)
                    .setPowerState(HypervUtils.resolvePowerState(cs))
                    .setClustered(clustered)
                    .setNativeAppAwareModeSupport(kvp.containsKey("IntegrationServicesVersion"))
                    .setIpAddresses(readIpAddresses(cs))
                    .setHost(host)
                    .setUpdated(request.getTimestamp());
            // Every successful discovery resets the condition to NORMAL, whatever setVmCondition
            // stored before.
            vm.setCondition(Hierarchical.CONDITION.NORMAL);

            // Both updates need the fields set above. updateDisks stamps vm.getUpdated() on the
            // disks, and updateNics builds its query filter from the uuid.
            updateDisks(vm, connection, vmName, host);
            updateNics(vm, connection, ports, host, request);

            // The instance returned by save is the one logged and returned.
            VirtualMachine saved = gr.save(vm);
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.vm.end", saved.getName(), saved.toString());
            return saved;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private Long readMemory(WsmanConnection connection, String vmName, VmDiscoveryContext context) throws HypervException {
        // An entry in the context map is used only when it is keyed by this VM's name; otherwise
        // WMI is queried.
        if (context != null && context.getMemorySettingDataMap() != null && context.getMemorySettingDataMap().containsKey(vmName)) {
            Msvm_MemorySettingData memory = context.getMemorySettingDataMap().get(vmName);
            return memory.getVirtualQuantity();
        }
        Map<String, List<String>> memory = first(connection.query(NAMESPACE, "SELECT * FROM Msvm_MemorySettingData WHERE InstanceID LIKE 'Microsoft:"
                + WmiObject.quote(vmName) + "%'"));
        String quantity = memory == null ? null : value(memory, "VirtualQuantity");
        // The quantity is trimmed before parsing. A non-numeric value throws, and discover wraps
        // that error.
        return quantity == null ? null : Long.valueOf(quantity.trim());
    }

    private void updateDisks(VirtualMachine vm, WsmanConnection connection, String vmName, HypervHost host) throws Exception {
        List<VirtualDisk> disks = new ArrayList<>();
        long capacityKb = 0;
        for (Element e : connection.query(NAMESPACE, "SELECT * FROM Msvm_StorageAllocationSettingData WHERE InstanceID LIKE 'Microsoft:"
                + WmiObject.quote(vmName) + "%' AND ResourceType=" + RESOURCE_TYPE_DISK_IMAGE)) {
            Map<String, List<String>> p = WsmanConnection.properties(e);
            String file = value(p, "HostResource");
            // Allocation entries without a host file are skipped and never become disks.
            if (file == null) {
                continue;
            }
            String identifier = value(p, "InstanceID");
            // A disk already stored with the same InstanceID is updated in place; any other entry
            // gives a new disk.
            VirtualDisk disk = vm.getVirtualDisks().stream().filter(d -> identifier.equals(d.getDiskIdentifier())).findFirst().orElse(new VirtualDisk());
            Map<String, List<String>> dataFile = first(connection.query(WmiObject.NAMESPACE_CIMV2, "SELECT * FROM CIM_DataFile WHERE Name='" + WmiObject.quote(file) + "'"));
            String size = dataFile == null ? null : value(dataFile, "FileSize");
            // FileSize is read in bytes and divided by 1024 with integer division, so 1536 bytes
            // gives 1 KB. A missing file leaves the size null.
            Long sizeKb = size == null ? null : Long.parseLong(size.trim()) / 1024;
            // Backslashes become slashes for FilenameUtils: "C:\VMs\a.vhdx" gives the name
            // "a.vhdx", and the directory is turned back into "C:\VMs" for the path lookup.
            disk.setName(FilenameUtils.getName(file.replace('\\', '/')))
                    .setDiskIdentifier(identifier)
                    .setFileName(file)
                    .setSubType(value(p, "ResourceSubType"))
                    .setController(controllerOf(value(p, "Parent")))
                    .setCapacityInKb(sizeKb)
                    .setAllocatedInKb(sizeKb)
                    .setPath(pathService.getByNameAndHost(FilenameUtils.getFullPathNoEndSeparator(file.replace('\\', '/')).replace('/', '\\'), host))
                    .setVm(vm)
                    .setUpdated(vm.getUpdated());
            disk.setCondition(Hierarchical.CONDITION.NORMAL);
            // The VM total adds each disk's size, and disks without a size count as 0. Capacity
            // and allocation of both disk and VM are the same file-size figure.
            capacityKb += sizeKb == null ? 0 : sizeKb;
            disks.add(disk);
        }
        // retainAll drops stored disks that were not reported this time, then only unseen disks
        // are added. Both steps compare with the entities' equals, and existing disks keep their
        // place.
        vm.getVirtualDisks().retainAll(disks);
        disks.stream().filter(d -> !vm.getVirtualDisks().contains(d)).forEach(vm.getVirtualDisks()::add);
        vm.setCapacityKb(capacityKb).setAllocatedKb(capacityKb);
    }

    private void updateNics(VirtualMachine vm, WsmanConnection connection, List<Map<String, List<String>>> ports, HypervHost host, VmDiscoveryRequest request)
            throws Exception {
        // Maps each port reference (Parent) to its switch reference (HostResource). The insertion
        // order is kept, so the loop below meets the entries in a fixed order.
        Map<String, String> switchByPort = new LinkedHashMap<>();
        VmDiscoveryContext context = request.getVmDiscoveryContext();
        // A batch context supplies the allocation data ready-made and only its first host resource
        // is used. Without it, the VM's allocation settings are queried here.
        if (context != null && context.getEthernetPortAllocationSettingDataMap() != null) {
            for (CIM_EthernetPortAllocationSettingData c : context.getEthernetPortAllocationSettingDataMap().values()) {
                if (c.getParent() != null && c.getHostResource() != null && c.getHostResource().length > 0) {
                    switchByPort.put(c.getParent(), c.getHostResource()[0]);
                }
            }
        } else {
            // discover sets the uuid before this call, so the filter uses the name part of that
            // instance id.
            for (Element e : connection.query(NAMESPACE, "SELECT * FROM Msvm_EthernetPortAllocationSettingData WHERE InstanceID LIKE 'Microsoft:"
                    + WmiObject.quote(vm.getUuid() == null ? "" : InstanceId.fromInstanceId(vm.getUuid()).getName()) + "%'")) {
                Map<String, List<String>> p = WsmanConnection.properties(e);
                if (value(p, "Parent") != null && value(p, "HostResource") != null) {
                    switchByPort.put(value(p, "Parent"), value(p, "HostResource"));
                }
            }
        }
        List<VirtualNic> nics = new ArrayList<>();
        for (Map<String, List<String>> port : ports) {
            String mac = formatMac(value(port, "Address"));
            String portId = value(port, "InstanceID");
            // A NIC is matched to a stored one by formatted MAC, not by port id.
            VirtualNic nic = vm.getVirtualNics().stream().filter(n -> mac.equals(n.getMac())).findFirst().orElse(new VirtualNic());
            Network network = null;
            for (Map.Entry<String, String> connectionEntry : switchByPort.entrySet()) {
                // Each backslash of the port id is doubled before the substring test, so the key
                // must hold the id in that doubled form. Every entry is checked, so a later
                // matching entry overrides an earlier one.
                if (portId != null && connectionEntry.getKey().contains(portId.replace("\\", "\\\\"))) {
                    Matcher m = SWITCH_NAME.matcher(connectionEntry.getValue());
                    if (m.find()) {
                        // The switch name is turned into an instance id to look up the host's
                        // network. When several networks match, the first one is taken.
                        List<Network> found = networkService.getByUuid(host, InstanceId.fromName(m.group(1)).getInstanceId());
                        network = found.isEmpty() ? null : found.get(0);
                    }
                }
            }
            // A NIC without a network is logged only when the request asks to retry loading
            // networks; the NIC is stored with a null network either way.
            if (network == null && request.isRetryToLoadNetworks()) {
                alerter.l7info("hyperv.services.vm.nic.no.network", vm.getName(), mac);
            }
            nic.setName(value(port, "ElementName"))
                    .setUuid(portId)
                    .setMac(mac)
                    .setInstalledInVm(vm)
                    .setNetwork(network)
                    .setUpdated(vm.getUpdated());
            nics.add(nic);
        }
        // Same reconciliation as the disks: NICs that are gone are dropped, and new ones are
        // appended.
        vm.getVirtualNics().retainAll(nics);
        nics.stream().filter(n -> !vm.getVirtualNics().contains(n)).forEach(vm.getVirtualNics()::add);
    }

    /**
     * True when a cluster resource of type Virtual Machine has a name that ends with the VM's
     * element name. A query error is logged and counts as not clustered, so discovery goes on.
     */
    private boolean isClustered(WsmanConnection connection, String elementName) {
        try {
            for (Element e : connection.query("root/MSCluster", "SELECT * FROM MSCluster_Resource WHERE Type='Virtual Machine'")) {
                String name = value(WsmanConnection.properties(e), "Name");
                if (name != null && name.endsWith(elementName)) {
                    return true;
                }
            }
        } catch (HypervException e) {
            alerter.error(e);
        }
        return false;
    }

    private Map<String, String> readKvp(Msvm_ComputerSystem cs) {
        try {
            return cs.getKvpExchangeComponentsMap();
        } catch (HypervException e) {
            return Collections.emptyMap();
        }
    }

    /**
     * An error is logged and the addresses gathered before it are still returned; an adapter
     * without addresses adds nothing.
     */
    private List<String> readIpAddresses(Msvm_ComputerSystem cs) {
        List<String> result = new ArrayList<>();
        try {
            for (Msvm_GuestNetworkAdapterConfiguration c : cs.getGuestNetworkAdapterConfigurations()) {
                if (c.getIPAddresses() != null) {
                    Collections.addAll(result, c.getIPAddresses());
                }
            }
        } catch (HypervException e) {
            alerter.error(e);
        }
        return result;
    }

    private static WsmanConnection connectionOf(Msvm_ComputerSystem cs) throws HypervException {
        return cs.getContextConnection();
    }

    /**
     * Properties of the first result only, or null when the query matched nothing; callers check
     * for that null.
     */
    private static Map<String, List<String>> first(List<Element> elements) {
        return elements.isEmpty() ? null : WsmanConnection.properties(elements.get(0));
    }

    /**
     * Null for a null map, a missing key or an empty list. Otherwise only the first value of a
     * multi-valued property is returned.
     */
    private static String value(Map<String, List<String>> properties, String name) {
        if (properties == null) {
            return null;
        }
        List<String> values = properties.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Integer toInt(String value) {
        return value == null ? null : Integer.valueOf(value.trim());
    }

    /**
     * The drive path ...InstanceID="Microsoft:VM\\CONTROLLER\\0\\1\\D" gives "0:1", the controller and location
     * without the ids of the machine and controller.
     */
    static String controllerOf(String drivePath) {
        if (drivePath == null) {
            return null;
        }
        // A string without an InstanceID="..." part is split as it stands.
        Matcher m = Pattern.compile("InstanceID=\"([^\"]+)\"").matcher(drivePath);
        String id = m.find() ? m.group(1) : drivePath;
        // Runs of backslashes count as one separator, so escaped doubled backslashes split the
        // same as single ones. An id with fewer than four parts, such as "A\\B", is returned
        // whole.
        String[] parts = id.split("\\\\+");
        if (parts.length < 4) {
            return id;
        }
        return parts[2] + ":" + parts[3];
    }

    /**
     * 00155D010203 gives 00:15:5D:01:02:03.
     */
    static String formatMac(String address) {
        // Any address that is not exactly 12 characters is returned unchanged, null included.
        if (address == null || address.length() != 12) {
            return address;
        }
        return address.replaceAll("(..)(?!$)", "$1:").toUpperCase();
    }

    public int countByHost(HypervHost host) {
        return gr.getInstanceCount(VirtualMachine.class, null, "host", host);
    }

    public List<VirtualMachine> getByHost(HypervHost host) {
        return gr.getMultipleByAttribute(VirtualMachine.class, null, "host", host);
    }

    public List<VirtualMachine> getByBiosUuid(String biosUuid) {
        return gr.getMultipleByAttribute(VirtualMachine.class, null, "biosGuid", biosUuid);
    }

    /**
     * Removes the machine from the inventory; asNotFound logs that the host no longer holds it.
     */
    public void remove(VirtualMachine vm, boolean asNotFound) throws HypervDiscoveryServiceException {
        try {
            // The reattach and the removal run inside one write block. The log line is written
            // before removal, while the name and uuid can still be read.
            gr.write(() -> {
                VirtualMachine local = gr.reattach(vm);
                if (asNotFound) {
                    alerter.l7info("hyperv.services.vm.removed", local.getName(), local.getUuid());
                }
                gr.remove(local);
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public void setVmCondition(VirtualMachine vm, Hierarchical.CONDITION condition, DateTime updated) throws HypervDiscoveryServiceException {
        try {
            gr.write(() -> {
                VirtualMachine local = gr.reattach(vm);
                // A null date stamps the current time.
                local.setUpdated(updated == null ? DatetimeUtils.getCurrentDatetime() : updated);
                local.setCondition(condition);
                gr.save(local);
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Turns the machine off and deletes it from its host.
     */
    public void destroyVm(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            HypervService service = HypervUtils.createHypervService(gr, vm);
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm.getUuid(), service);
            // The machine is powered off before destroySystem is called.
            HypervUtils.powerOffProperly(hypervVm);
            service.getVirtualSystemManagementService().destroySystem(hypervVm.getInstanceId());
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * A clustered machine moves between the nodes; finds the node that holds it now and stores it there. False when
     * no node of the cluster holds it.
     */
    public boolean refreshVmOwnerNode(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            // The candidate nodes are read in a read block. A host outside a cluster is the only
            // candidate, and a clustered host gives every node of its cluster.
            List<HypervHost> nodes = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine local = gr.reattach(vm);
                    HypervHost host = local.getHost();
                    return (T) (host.getCluster() == null ? Collections.singletonList(host) : hostService.getByCluster(host.getCluster()));
                }
            });
            for (HypervHost node : nodes) {
                try {
                    // A node where the VM cannot be opened is skipped; the first node where it
                    // opens is taken as the owner.
                    HypervUtils.createVm(vm.getUuid(), gr, node);
                } catch (Throwable t) {
                    continue;
                }
                gr.write(() -> {
                    VirtualMachine local = gr.reattach(vm);
                    local.setHost(gr.reattach(node));
                    gr.save(local);
                });
                // The caller's object is updated too, so it sees the new host without reloading.
                vm.setHost(node);
                return true;
            }
            return false;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public void powerOnVm(VirtualMachine vm, boolean initiateOnly) throws HypervDiscoveryServiceException {
        changePowerState(vm, REQUESTED_STATE_ON, VmSummaryProvider.POWER_STATE.ON, initiateOnly);
    }

    public void powerOffVm(VirtualMachine vm, boolean initiateOnly) throws HypervDiscoveryServiceException {
        changePowerState(vm, REQUESTED_STATE_OFF, VmSummaryProvider.POWER_STATE.OFF, initiateOnly);
    }

    private void changePowerState(VirtualMachine vm, int requestedState, VmSummaryProvider.POWER_STATE target, boolean initiateOnly)
            throws HypervDiscoveryServiceException {
        try {
            HypervService service = HypervUtils.createHypervService(gr, vm);
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm.getUuid(), service);
            // Nothing is requested when the machine already shows the target state.
            if (HypervUtils.resolvePowerState(hypervVm) == target) {
                return;
            }
            int result = hypervVm.requestStateChange(requestedState);
            // Any result other than 0 or 4096 is reported as a failure with the returned code.
            if (result != 0 && result != 4096) {
                throw new HypervDiscoveryServiceException(com.company.product.services.i18n.Lang.get("hyperv.services.vm.power.failed", vm.getName(), result));
            }
            if (!initiateOnly) {
                long end = System.currentTimeMillis() + POWER_WAIT_MILLIS;
                // The VM is fetched anew on each pass, every 2 seconds, until it shows the target
                // state. It fails once POWER_WAIT_MILLIS has passed since the request.
                while (HypervUtils.resolvePowerState(HypervUtils.createVm(vm.getUuid(), service)) != target) {
                    if (System.currentTimeMillis() > end) {
                        throw new HypervDiscoveryServiceException(com.company.product.services.i18n.Lang.get("hyperv.services.vm.power.timeout", vm.getName()));
                    }
                    Thread.sleep(2000);
                }
            }
        } catch (HypervDiscoveryServiceException e) {
            // This service's own failures are rethrown as they are, so their messages are not
            // wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Takes a checkpoint named after the snapshot id and returns its instance id.
     */
    public String createSnapshot(VirtualMachine vm, String snapshotId, String description) throws HypervDiscoveryServiceException {
        try {
            HypervService service = HypervUtils.createHypervService(gr, vm);
            // The snapshot id is given as the checkpoint's name; removeSnapshot and
            // revertVmToSnapshot later find the checkpoint by that name.
            return service.getVirtualSystemSnapshotService().createSnapshot(InstanceId.fromInstanceId(vm.getUuid()), snapshotId);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public void removeSnapshot(VirtualMachine vm, String snapshotId) throws HypervDiscoveryServiceException {
        try {
            HypervService service = HypervUtils.createHypervService(gr, vm);
            service.getVirtualSystemSnapshotService().destroySnapshot(findSnapshot(service, vm, snapshotId));
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public void revertVmToSnapshot(VirtualMachine vm, String snapshotId) throws HypervDiscoveryServiceException {
        try {
            HypervService service = HypervUtils.createHypervService(gr, vm);
            service.getVirtualSystemSnapshotService().applySnapshot(findSnapshot(service, vm, snapshotId));
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private String findSnapshot(HypervService service, VirtualMachine vm, String snapshotId) throws HypervException, HypervDiscoveryServiceException {
        // Only realized snapshot settings of this VM whose ElementName equals the snapshot id are
        // searched. If several share the name, the first one is used.
        Map<String, List<String>> snapshot = first(service.getConnection().query(NAMESPACE, "SELECT * FROM Msvm_VirtualSystemSettingData WHERE VirtualSystemIdentifier='"
                + WmiObject.quote(InstanceId.fromInstanceId(vm.getUuid()).getName()) + "' AND ElementName='" + WmiObject.quote(snapshotId)
                + "' AND VirtualSystemType='Microsoft:Hyper-V:Snapshot:Realized'"));
        if (snapshot == null) {
            throw new HypervDiscoveryServiceException(com.company.product.services.i18n.Lang.get("hyperv.services.vm.snapshot.not.found", snapshotId, vm.getName()));
        }
        return value(snapshot, "InstanceID");
    }

    /**
     * Records the checkpoint, so that it is removed if the job that took it cannot.
     */
    public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) throws HypervDiscoveryServiceException {
        try {
            // The snapshot id is both the identifier and the name of the record, and the parent is
            // the VM's database id as text.
            volatileObjectService.create(new ReportObjectCreatedRequest()
                    .setHvType(HypervConstants.HV_TYPE)
                    .setIntegrationObjectType(HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setObjectType(HypervConstants.TYPE.HYPERV_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId)
                    .setParentType(HypervConstants.TYPE.HYPERV_VM)
                    .setParentIdentifier(String.valueOf(vm.getId())));
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) throws HypervDiscoveryServiceException {
        try {
            // Carries the same hypervisor, object type, snapshot identifier and parent values as
            // the creation request.
            volatileObjectService.reportRemoval(new ReportObjectRemovedRequest()
                    .setHvType(HypervConstants.HV_TYPE)
                    .setIntegrationObjectType(HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setObjectType(HypervConstants.TYPE.HYPERV_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setParentType(HypervConstants.TYPE.HYPERV_VM)
                    .setParentIdentifier(String.valueOf(vm.getId())));
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
