/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualDiskSeSparseBackingInfo extends VirtualDeviceFileBackingInfo {
    public String diskMode;
    public String uuid;
    public VirtualDiskSeSparseBackingInfo parent;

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

    public VirtualDiskSeSparseBackingInfo getParent() {
        return parent;
    }

    public void setParent(VirtualDiskSeSparseBackingInfo parent) {
        this.parent = parent;
    }
}
