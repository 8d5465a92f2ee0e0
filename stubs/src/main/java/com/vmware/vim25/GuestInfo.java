/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * A guest's tools, identity and network report; unlike vim25's GuestInfo, this stub has no disk
 * array (even though GuestDiskInfo exists here), no toolsVersion and no guestFamily.
 */
public class GuestInfo {
    public String guestId;
    public String guestFullName;
    public String hostName;
    public String ipAddress;
    public String guestState;
    public VirtualMachineToolsStatus toolsStatus;
    public String toolsRunningStatus;
    public String toolsVersionStatus;
    public GuestNicInfo[] net;
    public GuestStackInfo[] ipStack;

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public String getGuestFullName() {
        return guestFullName;
    }

    public void setGuestFullName(String guestFullName) {
        this.guestFullName = guestFullName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getGuestState() {
        return guestState;
    }

    public void setGuestState(String guestState) {
        this.guestState = guestState;
    }

    public VirtualMachineToolsStatus getToolsStatus() {
        return toolsStatus;
    }

    public void setToolsStatus(VirtualMachineToolsStatus toolsStatus) {
        this.toolsStatus = toolsStatus;
    }

    public String getToolsRunningStatus() {
        return toolsRunningStatus;
    }

    public void setToolsRunningStatus(String toolsRunningStatus) {
        this.toolsRunningStatus = toolsRunningStatus;
    }

    public String getToolsVersionStatus() {
        return toolsVersionStatus;
    }

    public void setToolsVersionStatus(String toolsVersionStatus) {
        this.toolsVersionStatus = toolsVersionStatus;
    }

    public GuestNicInfo[] getNet() {
        return net;
    }

    public void setNet(GuestNicInfo[] net) {
        this.net = net;
    }

    public GuestStackInfo[] getIpStack() {
        return ipStack;
    }

    public void setIpStack(GuestStackInfo[] ipStack) {
        this.ipStack = ipStack;
    }
}
