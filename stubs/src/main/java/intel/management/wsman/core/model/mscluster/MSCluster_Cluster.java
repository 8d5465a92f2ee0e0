/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.mscluster;

import intel.management.wsman.core.model.WmiObject;

/**
 * The failover cluster a host belongs to (namespace root/MSCluster).
 */
public class MSCluster_Cluster extends WmiObject {

    private String Name;
    private String Fqdn;

    public String getName() {
        return Name;
    }

    public String getFqdn() {
        return Fqdn;
    }
}
