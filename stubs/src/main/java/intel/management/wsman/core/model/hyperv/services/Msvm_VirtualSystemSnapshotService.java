/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checkpoints of virtual machines: create, apply and destroy.
 */
public class Msvm_VirtualSystemSnapshotService extends AbstractManagementService {

    /**
     * Takes a full checkpoint with the given name and returns its InstanceID.
     */
    public String createSnapshot(InstanceId vm, String name) throws HypervException {
        Map<String, String> selectors = new LinkedHashMap<>();
        selectors.put("CreationClassName", "Msvm_ComputerSystem");
        selectors.put("Name", vm.getName());
        ManagedReference system = new ManagedReference(connection(), WsmanConnection.WMI_ROOT + NAMESPACE_VIRTUALIZATION + "/Msvm_ComputerSystem", selectors);
        String settings = "<INSTANCE CLASSNAME=\"Msvm_VirtualSystemSnapshotSettingData\"><PROPERTY NAME=\"ElementName\" TYPE=\"string\"><VALUE>"
                + WsmanConnection.escape(name) + "</VALUE></PROPERTY></INSTANCE>";
        Element output = call("CreateSnapshot", system.toXml("AffectedSystem") + embedded("SnapshotSettings", Collections.singletonList(settings))
                + "<p:SnapshotType>2</p:SnapshotType>");
        NodeList selectorsOut = output.getElementsByTagNameNS("*", "Selector");
        for (int i = 0; i < selectorsOut.getLength(); i++) {
            Element s = (Element) selectorsOut.item(i);
            if ("InstanceID".equals(s.getAttribute("Name"))) {
                return s.getTextContent();
            }
        }
        return null;
    }

    public void applySnapshot(String snapshotInstanceId) throws HypervException {
        call("ApplySnapshot", reference(snapshotInstanceId).toXml("Snapshot"));
    }

    public void destroySnapshot(String snapshotInstanceId) throws HypervException {
        call("DestroySnapshot", reference(snapshotInstanceId).toXml("AffectedSnapshot"));
    }

    private ManagedReference reference(String instanceId) throws HypervException {
        return new ManagedReference(connection(), WsmanConnection.WMI_ROOT + NAMESPACE_VIRTUALIZATION + "/Msvm_VirtualSystemSettingData",
                Collections.singletonMap("InstanceID", instanceId));
    }
}
