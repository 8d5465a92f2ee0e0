/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class HostListSummary {
    public ManagedObjectReference host;
    public HostHardwareSummary hardware;
    public HostConfigSummary config;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public HostHardwareSummary getHardware() {
        return hardware;
    }

    public void setHardware(HostHardwareSummary hardware) {
        this.hardware = hardware;
    }

    public HostConfigSummary getConfig() {
        return config;
    }

    public void setConfig(HostConfigSummary config) {
        this.config = config;
    }
}
