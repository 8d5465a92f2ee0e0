/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.constants;

public class HypervJavaConstants {

    /**
     * IP protocol of a guest network adapter configuration (IPv4).
     */
    public static final int PROTOCOL_IF_TYPE_IP_V4 = 4096;

    /**
     * Hyper-V releases, oldest first; the order is compared.
     */
    public enum HYPERV_VERSION {
        UNKNOWN("0"), V2012("6.2"), V2012R2("6.3"), V2016("10.0.14393"), V2019("10.0.17763"), V2022("10.0.20348"), V2025("10.0.26100");

        private final String osVersion;

        HYPERV_VERSION(String osVersion) {
            this.osVersion = osVersion;
        }

        public String getOsVersion() {
            return osVersion;
        }
    }
}
