/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * A file system of a guest as its tools report it; sizes in bytes.
 */
public class GuestDiskInfo {
    public String diskPath;
    public long capacity;
    public long freeSpace;

    public String getDiskPath() {
        return diskPath;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getFreeSpace() {
        return freeSpace;
    }
}
