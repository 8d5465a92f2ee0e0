/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualMachineFileLayoutExDiskLayout {
    public int key;
    public VirtualMachineFileLayoutExDiskUnit[] chain;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public VirtualMachineFileLayoutExDiskUnit[] getChain() {
        return chain;
    }

    public void setChain(VirtualMachineFileLayoutExDiskUnit[] chain) {
        this.chain = chain;
    }
}
