/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.cim;

import intel.management.wsman.core.model.WmiObject;

/**
 * A device setting of a virtual machine (network adapter, port connection, drive...).
 */
public class CIM_ResourceAllocationSettingData extends WmiObject {

    private String InstanceID;
    private int ResourceType;
    private String ResourceSubType;
    private String[] HostResource;
    private String Parent;

    public String getInstanceID() {
        return InstanceID;
    }

    public int getResourceType() {
        return ResourceType;
    }

    public String[] getHostResource() {
        return HostResource;
    }

    public CIM_ResourceAllocationSettingData setHostResource(String... hostResource) {
        HostResource = hostResource;
        return this;
    }

    public String getParent() {
        return Parent;
    }

    public CIM_ResourceAllocationSettingData setParent(String parent) {
        Parent = parent;
        return this;
    }
}
