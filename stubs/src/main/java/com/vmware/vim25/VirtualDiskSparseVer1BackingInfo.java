/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualDiskSparseVer1BackingInfo extends VirtualDeviceFileBackingInfo {
    public String diskMode;
    public VirtualDiskSparseVer1BackingInfo parent;

    public String getDiskMode() {
        return diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }

    public VirtualDiskSparseVer1BackingInfo getParent() {
        return parent;
    }

    public void setParent(VirtualDiskSparseVer1BackingInfo parent) {
        this.parent = parent;
    }
}
