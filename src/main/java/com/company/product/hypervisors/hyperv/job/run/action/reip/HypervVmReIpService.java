/*
 * Reads and rewrites a Hyper-V virtual machine's guest IPv4 settings through the Hyper-V WMI
 * management classes, and temporarily moves its network adapters onto an isolated virtual switch.
 * Guest configurations are collected per adapter and can be filtered to static ones. A re-IP rule
 * is applied to one adapter by sending a new configuration with the same instance ID to the
 * virtual system management service. connectToIsolatedNetwork returns what it changed, and
 * revertNetworkCardConnections consumes exactly that pair to undo it, so they must be called in
 * that order with the same pair.
 */
package com.company.product.hypervisors.hyperv.job.run.action.reip;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.processing.service.reip.AbstractVmReIpService;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_GuestNetworkAdapterConfiguration;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.util.DeserializeContext;
import intel.management.wsman.core.util.SerializationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class HypervVmReIpService extends AbstractVmReIpService<VirtualMachine> {
    // CIM resource type of a synthetic network adapter
    private static final int NETWORK_ADAPTER_RESOURCE_TYPE = 10;
    // CIM resource type of an ethernet port connection
    private static final int ETHERNET_PORT_RESOURCE_TYPE = 33;
    private static final String CIM_ROOT_URL = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/";

    @Override
    public List<GuestNetworkConfiguration> collectGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
        // The VM is resolved through the inherited resolver. Adapters with no IP address list, or
        // with no IPv4 entry, are skipped, so the result can be shorter than the adapter list.
        Msvm_ComputerSystem hypervVm = HypervUtils.createVm(gr, vm);
        List<GuestNetworkConfiguration> gncs = new ArrayList<>();

        List<Msvm_GuestNetworkAdapterConfiguration> guestNetworkAdapterConfigurations = hypervVm.getGuestNetworkAdapterConfigurations();

        // Counts only adapters that are kept, so the first adapter with an IPv4 address gets index
        // 0 even if earlier adapters were skipped.
        int index = 0;
        for (Msvm_GuestNetworkAdapterConfiguration configuration : guestNetworkAdapterConfigurations) {
            if (configuration.getIPAddresses() == null) {
                continue;
            }

            String id = configuration.getInstanceID();
            String ipAddress = null;
            String subnetMask = null;
            // Only the first gateway and the first two DNS servers are kept. For DNS servers {a,
            // b, c}, primary is a, secondary is b and c is dropped; an empty array leaves both
            // null.
            String defaultGateway = configuration.getDefaultGateways() != null && configuration.getDefaultGateways().length > 0 ? configuration.getDefaultGateways()[0] : null;
            String primaryDns = configuration.getDNSServers() != null && configuration.getDNSServers().length > 0 ? configuration.getDNSServers()[0] : null;
            String secondaryDns = configuration.getDNSServers() != null && configuration.getDNSServers().length > 1 ? configuration.getDNSServers()[1] : null;

            // Take the first IPv4 address of the adapter together with its subnet
            for (int i = 0; i < configuration.getIPAddresses().length; i++) {
                if (isIpv4(configuration.getIPAddresses()[i])) {
                    ipAddress = configuration.getIPAddresses()[i];
                    subnetMask = configuration.getSubnets()[i];
                    break;
                }
            }

            // An adapter with only IPv6 addresses produces no entry and does not advance the
            // index.
            if (ipAddress == null) {
                continue;
            }

            Boolean dhcpEnabled = configuration.getDHCPEnabled();
            // The MAC address is left null. The instance ID stored as the id is what
            // configureGuestNetworkConfiguration later sends back to target this adapter.
            GuestNetworkConfiguration gnc = new GuestNetworkConfiguration()
                    .setId(id)
                    .setIndex(index++)
                    .setMacAddress(null)
                    .setIpAddress(ipAddress)
                    .setSubnetMask(subnetMask)
                    .setDefaultGateway(defaultGateway)
                    .setPrimaryDns(primaryDns)
                    .setSecondaryDns(secondaryDns)
                    .setDhcpEnabled(dhcpEnabled);
            gncs.add(gnc);
        }

        return gncs;
    }

    @Override
    public List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
        // Reruns the full collection and keeps only entries whose DHCP flag is false.
        return this.collectGuestNetworkConfigurations(vm).stream().filter(c -> !c.getDhcpEnabled()).collect(Collectors.toList());
    }

    @Override
    public void configureGuestNetworkConfiguration(VirtualMachine vm, GuestNetworkConfiguration gnc, ReIpRule reIpRule) throws Exception {
        HypervService hypervService = HypervUtils.createHypervService(gr, vm);

        Msvm_VirtualSystemManagementService vsms = hypervService.getVirtualSystemManagementService();

        // Derives the new address with the inherited createTargetIpAddress from the adapter's
        // current address and the rule.
        String targetIpAddress = createTargetIpAddress(gnc.getIpAddress(), reIpRule);
        // Reuses the adapter's instance ID, turns DHCP off, and sets a single IPv4 address and
        // subnet mask from the rule. A missing rule gateway is sent as an empty string rather than
        // left out.
        Msvm_GuestNetworkAdapterConfiguration configuration = new Msvm_GuestNetworkAdapterConfiguration()
                .setInstanceID(gnc.getId())
                .setDHCPEnabled(false)
                .setIPAddresses(new String[]{
                        targetIpAddress
                })
                .setSubnets(new String[]{
                        reIpRule.getTargetSubnetMask()
                })
                .setDefaultGateways(new String[]{
                        reIpRule.getDefaultGateway() != null ? reIpRule.getDefaultGateway() : ""
                })
                .setProtocolIFType(HypervJavaConstants.PROTOCOL_IF_TYPE_IP_V4);

        // Both DNS servers are sent when both are set, the primary alone when only it is set, and
        // otherwise an empty array. A secondary without a primary is not sent.
        String[] dnsServers = new String[0];
        if (reIpRule.getPrimaryDns() != null && reIpRule.getSecondaryDns() != null) {
            dnsServers = new String[]{
                    reIpRule.getPrimaryDns(),
                    reIpRule.getSecondaryDns()
            };
        } else if (reIpRule.getPrimaryDns() != null) {
            dnsServers = new String[]{
                    reIpRule.getPrimaryDns()
            };
        }
        configuration.setDNSServers(dnsServers);

        // The VM is addressed by its UUID converted to an instance id, and only this one adapter
        // configuration is sent.
        vsms.setGuestNetworkAdapterConfiguration(InstanceId.fromInstanceId(vm.getUuid()), new Msvm_GuestNetworkAdapterConfiguration[]{
                configuration
        });
    }

    /**
     * Points every ethernet port connection of the VM at the switch identified by
     * isolatedNetworkUuid. Adapters without a connection first get one created from the service's
     * template; then all ports are repointed in one modify call. The first part of the returned
     * pair lists ports that had no host resource. The second maps each connected port's instance
     * ID to its previous host resource.
     */
    public Pair<List<ManagedReference>, Map<String, String>> connectToIsolatedNetwork(Msvm_ComputerSystem hypervVm, Msvm_VirtualSystemManagementService vms, HypervService service, String isolatedNetworkUuid) throws Exception {
        List<CIM_ResourceAllocationSettingData> modifiedList = new ArrayList<>();
        Map<String, String> oldNetworkCardConnectionMap = new HashMap<>();
        List<ManagedReference> connectionsToRemove = new ArrayList<>();

        // The switch settings are read so their virtual system identifier can name the switch
        // whose reference becomes each port's new host resource.
        ManagedReference ref = service.newReference(Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName(), isolatedNetworkUuid);
        Msvm_VirtualEthernetSwitchSettingData settings = SerializationHelper.deserialize(Msvm_VirtualEthernetSwitchSettingData.class, ref.get(), DeserializeContext.create(service.getConnection()));
        String parentRef = service.parentReferenceByName(HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH, settings.getVirtualSystemIdentifier());
        List<? extends CIM_ResourceAllocationSettingData> devices = hypervVm.getAllResourceAllocationSettingData();

        List<? extends CIM_ResourceAllocationSettingData> networkAdapterList = devices.stream()
                .filter(device -> NETWORK_ADAPTER_RESOURCE_TYPE == device.getResourceType())
                .collect(Collectors.toList());

        List<CIM_ResourceAllocationSettingData> connectionsToAdd = new ArrayList<>();

        for (CIM_ResourceAllocationSettingData nic : networkAdapterList) {
            String targetNic = nic.getInstanceID();
            String targetNicClass = nic.getClass().getSimpleName();
            // A connection belongs to an adapter when the instance ID quoted in its parent
            // reference equals the adapter's instance ID.
            CIM_ResourceAllocationSettingData targetConnection = findByParent(targetNic, devices);
            if (targetConnection == null) {
                // Each missing connection starts from the service's template, with its parent
                // pointing at the adapter by class name and instance ID. All new connections are
                // added in a single call.
                targetConnection = service.getEthernetPortAllocationTemplate();
                targetConnection.setParent(service.parentReference(CIM_ROOT_URL,
                        targetNicClass,
                        targetNic));
                connectionsToAdd.add(targetConnection);
            }
        }

        if (!connectionsToAdd.isEmpty()) {
            vms.addResourceSettings(hypervVm.getInstanceId().getInstanceId(), connectionsToAdd.toArray(new CIM_ResourceAllocationSettingData[0]));
            // The device list is reread so the newly added connections, which the earlier list
            // lacks, are included in the repointing loop below.
            devices = hypervVm.getAllResourceAllocationSettingData();
        }

        for (CIM_ResourceAllocationSettingData device : devices) {
            if (ETHERNET_PORT_RESOURCE_TYPE == device.getResourceType()) {
                // Only the first host resource of a connected port is remembered for restoring.
                // Ports without a host resource are recorded for removal on revert instead.
                if (device.getHostResource() != null) {
                    oldNetworkCardConnectionMap.put(device.getInstanceID(), device.getHostResource()[0]);
                } else {
                    connectionsToRemove.add(
                            service.newReference(device.getClass().getSimpleName(), device.getInstanceID())
                    );
                }
                // Every ethernet port, connected before or not, is pointed at the isolated switch.
                device.setHostResource(parentRef);
                modifiedList.add(device);
            }
        }

        if (!modifiedList.isEmpty()) {
            vms.modifyResourceSettings(modifiedList.toArray(new CIM_ResourceAllocationSettingData[0]));
        }

        return new ImmutablePair<>(connectionsToRemove, oldNetworkCardConnectionMap);
    }

    /**
     * Undoes connectToIsolatedNetwork using the pair it returned. It first removes the recorded
     * port connections, then sets each remembered port back to its previous host resource. A null
     * pair, or one with both parts null, does nothing.
     */
    public void revertNetworkCardConnections(Msvm_ComputerSystem hypervVm, Msvm_VirtualSystemManagementService vms, Pair<List<ManagedReference>, Map<String, String>> tempNetworkCardConnectionMap) throws Exception {
        if (tempNetworkCardConnectionMap == null || (tempNetworkCardConnectionMap.getOne() == null && tempNetworkCardConnectionMap.getTwo() == null)) {
            return;
        }
        List<ManagedReference> connectionToRemove = tempNetworkCardConnectionMap.getOne();
        if (connectionToRemove != null && !connectionToRemove.isEmpty()) {
            vms.removeResourceSettings(connectionToRemove.toArray(new ManagedReference[connectionToRemove.size()]));
        }

        Map<String, String> oldNetworkCardConnectionMap = tempNetworkCardConnectionMap.getTwo();

        if (oldNetworkCardConnectionMap == null || oldNetworkCardConnectionMap.isEmpty()) {
            return;
        }

        List<CIM_ResourceAllocationSettingData> modifiedList = new ArrayList<>();
        // Devices are read fresh after the removals, and ports are matched by instance ID; ports
        // missing from the map are left unchanged.
        List<? extends CIM_ResourceAllocationSettingData> devices = hypervVm.getAllResourceAllocationSettingData();
        for (CIM_ResourceAllocationSettingData device : devices) {
            if (ETHERNET_PORT_RESOURCE_TYPE == device.getResourceType()) {
                if (oldNetworkCardConnectionMap.containsKey(device.getInstanceID())) {
                    device.setHostResource(oldNetworkCardConnectionMap.get(device.getInstanceID()));
                    modifiedList.add(device);
                }
            }
        }

        if (!modifiedList.isEmpty()) {
            vms.modifyResourceSettings(modifiedList.toArray(new CIM_ResourceAllocationSettingData[modifiedList.size()]));
        }
    }

    /**
     * Returns the first device whose parent reference names the given instance ID, or null if none
     * does. Devices without a parent never match.
     */
    private CIM_ResourceAllocationSettingData findByParent(String parent, List<? extends CIM_ResourceAllocationSettingData> devices) {
        return devices.stream().filter(val -> parent.equals(extractParentId(val.getParent()))).findFirst().orElse(null);
    }

    private String extractParentId(String parent) {
        if (null == parent) {
            return null;
        }
        // Takes the text between the first and last double quote and collapses doubled
        // backslashes. For example, a reference containing InstanceID="A\\B" yields A\B.
        return parent.substring(parent.indexOf('"') + 1, parent.lastIndexOf('"')).replace("\\\\", "\\");
    }
}
