/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.WmiObject;

/**
 * The IP settings of a guest network adapter, as read and set through the integration services.
 */
public class Msvm_GuestNetworkAdapterConfiguration extends WmiObject {

    private String InstanceID;
    private Boolean DHCPEnabled;
    private String[] IPAddresses;
    private String[] Subnets;
    private String[] DefaultGateways;
    private String[] DNSServers;
    private Integer ProtocolIFType;

    public String getInstanceID() {
        return InstanceID;
    }

    public Msvm_GuestNetworkAdapterConfiguration setInstanceID(String instanceID) {
        InstanceID = instanceID;
        return this;
    }

    public Boolean getDHCPEnabled() {
        return DHCPEnabled;
    }

    public Msvm_GuestNetworkAdapterConfiguration setDHCPEnabled(boolean dhcpEnabled) {
        DHCPEnabled = dhcpEnabled;
        return this;
    }

    public String[] getIPAddresses() {
        return IPAddresses;
    }

    public Msvm_GuestNetworkAdapterConfiguration setIPAddresses(String[] ipAddresses) {
        IPAddresses = ipAddresses;
        return this;
    }

    public String[] getSubnets() {
        return Subnets;
    }

    public Msvm_GuestNetworkAdapterConfiguration setSubnets(String[] subnets) {
        Subnets = subnets;
        return this;
    }

    public String[] getDefaultGateways() {
        return DefaultGateways;
    }

    public Msvm_GuestNetworkAdapterConfiguration setDefaultGateways(String[] defaultGateways) {
        DefaultGateways = defaultGateways;
        return this;
    }

    public String[] getDNSServers() {
        return DNSServers;
    }

    public Msvm_GuestNetworkAdapterConfiguration setDNSServers(String[] dnsServers) {
        DNSServers = dnsServers;
        return this;
    }

    public Msvm_GuestNetworkAdapterConfiguration setProtocolIFType(int protocolIFType) {
        ProtocolIFType = protocolIFType;
        return this;
    }
}
