/*
 * Holds the IPv4 settings of one guest network interface in a mutable bean whose setters return
 * the instance, so that a hypervisor subclass can build one in a single chained expression. The
 * re-IP service reads the address to choose a rule, and the configure methods receive the whole
 * object.
 */
package com.company.product.services.job.run.processing.service.reip;

/**
 * IPv4 settings of one network interface in a VM guest, as the hypervisor reports them. The id
 * names the interface for the hypervisor; the index is its position among the collected ones.
 */
public class GuestNetworkConfiguration {

    private String id;
    /**
     * Boxed, so it is null until a position is set.
     */
    private Integer index;
    private String macAddress;
    /**
     * Dotted IPv4 text. A null or non-IPv4 value makes findBestMatchingReipRule return null for
     * this interface.
     */
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;
    private String primaryDns;
    private String secondaryDns;
    private String dnsSuffix;
    /**
     * Boxed, so null is possible besides true and false, and unboxing a null would throw.
     */
    private Boolean dhcpEnabled;

    public String getId() {
        return id;
    }

    /**
     * Every setter returns this so that calls can be chained.
     */
    public GuestNetworkConfiguration setId(String id) {
        this.id = id;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public GuestNetworkConfiguration setIndex(Integer index) {
        this.index = index;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public GuestNetworkConfiguration setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public GuestNetworkConfiguration setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public GuestNetworkConfiguration setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public GuestNetworkConfiguration setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
        return this;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public GuestNetworkConfiguration setPrimaryDns(String primaryDns) {
        this.primaryDns = primaryDns;
        return this;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }

    public GuestNetworkConfiguration setSecondaryDns(String secondaryDns) {
        this.secondaryDns = secondaryDns;
        return this;
    }

    public String getDnsSuffix() {
        return dnsSuffix;
    }

    public GuestNetworkConfiguration setDnsSuffix(String dnsSuffix) {
        this.dnsSuffix = dnsSuffix;
        return this;
    }

    public Boolean getDhcpEnabled() {
        return dhcpEnabled;
    }

    public GuestNetworkConfiguration setDhcpEnabled(Boolean dhcpEnabled) {
        this.dhcpEnabled = dhcpEnabled;
        return this;
    }
}
