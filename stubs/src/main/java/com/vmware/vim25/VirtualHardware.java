/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class VirtualHardware {
    public int numCPU;
    public int numCoresPerSocket;
    public int memoryMB;
    public VirtualDevice[] device;

    public int getNumCPU() {
        return numCPU;
    }

    public void setNumCPU(int numCPU) {
        this.numCPU = numCPU;
    }

    public int getNumCoresPerSocket() {
        return numCoresPerSocket;
    }

    public void setNumCoresPerSocket(int numCoresPerSocket) {
        this.numCoresPerSocket = numCoresPerSocket;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    public VirtualDevice[] getDevice() {
        return device;
    }

    public void setDevice(VirtualDevice[] device) {
        this.device = device;
    }
}
