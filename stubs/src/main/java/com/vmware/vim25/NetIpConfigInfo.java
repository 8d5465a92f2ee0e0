/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class NetIpConfigInfo {
    public NetIpConfigInfoIpAddress[] ipAddress;
    public NetDhcpConfigInfo dhcp;

    public NetIpConfigInfoIpAddress[] getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(NetIpConfigInfoIpAddress[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public NetDhcpConfigInfo getDhcp() {
        return dhcp;
    }

    public void setDhcp(NetDhcpConfigInfo dhcp) {
        this.dhcp = dhcp;
    }
}
