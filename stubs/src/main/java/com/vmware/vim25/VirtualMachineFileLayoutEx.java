/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualMachineFileLayoutEx {
    public VirtualMachineFileLayoutExFileInfo[] file;
    public VirtualMachineFileLayoutExDiskLayout[] disk;

    public VirtualMachineFileLayoutExFileInfo[] getFile() {
        return file;
    }

    public void setFile(VirtualMachineFileLayoutExFileInfo[] file) {
        this.file = file;
    }

    public VirtualMachineFileLayoutExDiskLayout[] getDisk() {
        return disk;
    }

    public void setDisk(VirtualMachineFileLayoutExDiskLayout[] disk) {
        this.disk = disk;
    }
}
