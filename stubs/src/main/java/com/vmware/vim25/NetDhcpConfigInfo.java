/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class NetDhcpConfigInfo {
    public NetDhcpConfigInfoDhcpOptions ipv4;

    public NetDhcpConfigInfoDhcpOptions getIpv4() {
        return ipv4;
    }

    public void setIpv4(NetDhcpConfigInfoDhcpOptions ipv4) {
        this.ipv4 = ipv4;
    }
}
