/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.WmiObject;

public class Msvm_VirtualEthernetSwitchSettingData extends WmiObject {

    private String InstanceID;
    private String ElementName;
    private String[] Notes;
    private String VirtualSystemIdentifier;

    public String getInstanceID() {
        return InstanceID;
    }

    public String getElementName() {
        return ElementName;
    }

    public Msvm_VirtualEthernetSwitchSettingData setElementName(String elementName) {
        ElementName = elementName;
        return this;
    }

    public Msvm_VirtualEthernetSwitchSettingData setNotes(String[] notes) {
        Notes = notes;
        return this;
    }

    public String getVirtualSystemIdentifier() {
        return VirtualSystemIdentifier;
    }
}
