/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitch;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.util.SerializationHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class Msvm_VirtualEthernetSwitchManagementService extends AbstractManagementService {

    /**
     * Creates a private switch (one with no ports to the outside) from the setting data.
     */
    public Msvm_VirtualEthernetSwitch defineSystem(Msvm_VirtualEthernetSwitchSettingData settings, String[] resourceSettings) throws HypervException {
        // The resourceSettings argument is ignored in this stub: only SystemSettings is sent to
        // DefineSystem, so the new switch gets no port settings, although the Hyper-V WMI
        // DefineSystem method also takes a ResourceSettings array.
        Element output = call("DefineSystem", embedded("SystemSettings", Collections.singletonList(SerializationHelper.serialize(settings, "Msvm_VirtualEthernetSwitchSettingData"))));
        Element name = null;
        Element resulting = WsmanConnection.findFirst(output, "ResultingSystem");
        if (resulting != null) {
            for (int i = 0; i < resulting.getElementsByTagNameNS("*", "Selector").getLength(); i++) {
                Element selector = (Element) resulting.getElementsByTagNameNS("*", "Selector").item(i);
                if ("Name".equals(selector.getAttribute("Name"))) {
                    name = selector;
                }
            }
        }
        if (name == null) {
            throw new HypervException("DefineSystem returned no switch");
        }
        return first(query(NAMESPACE_VIRTUALIZATION, "SELECT * FROM Msvm_VirtualEthernetSwitch WHERE Name='" + quote(name.getTextContent()) + "'", Msvm_VirtualEthernetSwitch.class));
    }

    public void destroySystem(InstanceId id) throws HypervException {
        Map<String, String> selectors = new LinkedHashMap<>();
        selectors.put("CreationClassName", "Msvm_VirtualEthernetSwitch");
        selectors.put("Name", id.getName());
        call("DestroySystem", new ManagedReference(connection(), WsmanConnection.WMI_ROOT + NAMESPACE_VIRTUALIZATION + "/Msvm_VirtualEthernetSwitch", selectors).toXml("AffectedSystem"));
    }
}
