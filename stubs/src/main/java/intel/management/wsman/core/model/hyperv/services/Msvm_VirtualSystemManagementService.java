/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_GuestNetworkAdapterConfiguration;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.SerializationHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Msvm_VirtualSystemManagementService extends AbstractManagementService {

    public byte[] getVirtualSystemThumbnailImage(InstanceId vm, int width, int height) throws HypervException {
        Element output = call("GetVirtualSystemThumbnailImage", settingsReference(vm.getInstanceId()).toXml("TargetSystem")
                + "<p:WidthPixels>" + width + "</p:WidthPixels><p:HeightPixels>" + height + "</p:HeightPixels>");
        NodeList bytes = output.getElementsByTagNameNS("*", "ImageData");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.getLength(); i++) {
            image.write(Integer.parseInt(bytes.item(i).getTextContent().trim()));
        }
        return image.toByteArray();
    }

    public void setGuestNetworkAdapterConfiguration(InstanceId vm, Msvm_GuestNetworkAdapterConfiguration[] configurations) throws HypervException {
        List<String> instances = new ArrayList<>();
        for (Msvm_GuestNetworkAdapterConfiguration c : configurations) {
            instances.add(SerializationHelper.serialize(c, "Msvm_GuestNetworkAdapterConfiguration"));
        }
        ManagedReference computerSystem = new ManagedReference(connection(), WsmanConnection.WMI_ROOT + NAMESPACE_VIRTUALIZATION + "/Msvm_ComputerSystem",
                Collections.singletonMap("Name", vm.getName()));
        call("SetGuestNetworkAdapterConfiguration", computerSystem.toXml("ComputerSystem") + embedded("NetworkConfiguration", instances));
    }

    public void addResourceSettings(String vmInstanceId, CIM_ResourceAllocationSettingData[] settings) throws HypervException {
        call("AddResourceSettings", settingsReference(vmInstanceId).toXml("AffectedConfiguration") + embedded("ResourceSettings", serialize(settings)));
    }

    public void modifyResourceSettings(CIM_ResourceAllocationSettingData[] settings) throws HypervException {
        call("ModifyResourceSettings", embedded("ResourceSettings", serialize(settings)));
    }

    public void removeResourceSettings(ManagedReference[] references) throws HypervException {
        StringBuilder parameters = new StringBuilder();
        for (ManagedReference reference : references) {
            parameters.append(reference.toXml("ResourceSettings"));
        }
        call("RemoveResourceSettings", parameters.toString());
    }

    /**
     * Deletes the machine and its configuration from the host.
     */
    public void destroySystem(InstanceId vm) throws HypervException {
        java.util.Map<String, String> selectors = new java.util.LinkedHashMap<>();
        selectors.put("CreationClassName", "Msvm_ComputerSystem");
        selectors.put("Name", vm.getName());
        call("DestroySystem", new ManagedReference(connection(), WsmanConnection.WMI_ROOT + NAMESPACE_VIRTUALIZATION + "/Msvm_ComputerSystem", selectors).toXml("AffectedSystem"));
    }

    private ManagedReference settingsReference(String instanceId) throws HypervException {
        return new ManagedReference(connection(), WsmanConnection.WMI_ROOT + NAMESPACE_VIRTUALIZATION + "/Msvm_VirtualSystemSettingData",
                Collections.singletonMap("InstanceID", instanceId));
    }

    private static List<String> serialize(CIM_ResourceAllocationSettingData[] settings) {
        List<String> instances = new ArrayList<>();
        for (CIM_ResourceAllocationSettingData s : settings) {
            instances.add(SerializationHelper.serialize(s, s.getWmiClassName()));
        }
        return instances;
    }
}
