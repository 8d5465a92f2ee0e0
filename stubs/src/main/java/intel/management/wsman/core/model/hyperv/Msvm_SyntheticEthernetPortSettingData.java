/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

/**
 * The WMI class of this name, so that its simple class name can stand for the CIM class in references.
 */
public class Msvm_SyntheticEthernetPortSettingData extends CIM_ResourceAllocationSettingData {
}
