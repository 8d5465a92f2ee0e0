/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * One guest network adapter; this stub omits vim25's deviceConfigId.
 */
public class GuestNicInfo {
    public String network;
    public String macAddress;
    public boolean connected;
    public String[] ipAddress;
    public NetIpConfigInfo ipConfig;
    public NetDnsConfigInfo dnsConfig;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String[] getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public NetIpConfigInfo getIpConfig() {
        return ipConfig;
    }

    public void setIpConfig(NetIpConfigInfo ipConfig) {
        this.ipConfig = ipConfig;
    }

    public NetDnsConfigInfo getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(NetDnsConfigInfo dnsConfig) {
        this.dnsConfig = dnsConfig;
    }
}
