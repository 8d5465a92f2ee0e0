/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.cim;

/**
 * The connection of a network adapter to a switch port.
 */
public class CIM_EthernetPortAllocationSettingData extends CIM_ResourceAllocationSettingData {
}
