/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualDiskRawDiskMappingVer1BackingInfo extends VirtualDeviceFileBackingInfo {
    public String compatibilityMode;
    public String diskMode;
    public String uuid;
    public VirtualDiskRawDiskMappingVer1BackingInfo parent;

    public String getCompatibilityMode() {
        return compatibilityMode;
    }

    public void setCompatibilityMode(String compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
    }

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

    public VirtualDiskRawDiskMappingVer1BackingInfo getParent() {
        return parent;
    }

    public void setParent(VirtualDiskRawDiskMappingVer1BackingInfo parent) {
        this.parent = parent;
    }
}
