/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.constants;

public class HypervTypes {

    public enum HYPERV_TYPE {
        MSVM_VIRTUAL_ETHERNET_SWITCH("Msvm_VirtualEthernetSwitch");

        private final String className;

        HYPERV_TYPE(String className) {
            this.className = className;
        }

        public String getClassName() {
            return className;
        }
    }
}
