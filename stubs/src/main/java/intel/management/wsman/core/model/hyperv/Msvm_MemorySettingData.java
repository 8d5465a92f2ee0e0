/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

/**
 * The memory setting of a machine; VirtualQuantity is in megabytes.
 */
public class Msvm_MemorySettingData extends CIM_ResourceAllocationSettingData {

    private Long VirtualQuantity;

    public Long getVirtualQuantity() {
        return VirtualQuantity;
    }
}
