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
        UNKNOWN("0", "Unknown"), V2012("6.2", "Windows Server 2012"), V2012R2("6.3", "Windows Server 2012 R2"),
        V2016("10.0.14393", "Windows Server 2016"), V2019("10.0.17763", "Windows Server 2019"),
        V2022("10.0.20348", "Windows Server 2022"), V2025("10.0.26100", "Windows Server 2025");

        private final String osVersion;
        private final String name;

        HYPERV_VERSION(String osVersion, String name) {
            this.osVersion = osVersion;
            this.name = name;
        }

        /**
         * The Windows Server release the version belongs to.
         */
        public String getName() {
            return name;
        }

        public String getOsVersion() {
            return osVersion;
        }
    }
}
