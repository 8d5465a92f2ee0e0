/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.cim;

import intel.management.wsman.core.model.WmiObject;

public class Win32_NetworkAdapterConfiguration extends WmiObject {

    private String DNSHostName;

    public String getDNSHostName() {
        return DNSHostName;
    }
}
