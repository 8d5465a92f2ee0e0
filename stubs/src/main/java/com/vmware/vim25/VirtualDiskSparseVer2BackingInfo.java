/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualDiskSparseVer2BackingInfo extends VirtualDeviceFileBackingInfo {
    public String diskMode;
    public String uuid;
    public VirtualDiskSparseVer2BackingInfo parent;

    public String getDiskMode() {
        return diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public VirtualDiskSparseVer2BackingInfo getParent() {
        return parent;
    }

    public void setParent(VirtualDiskSparseVer2BackingInfo parent) {
        this.parent = parent;
    }
}
