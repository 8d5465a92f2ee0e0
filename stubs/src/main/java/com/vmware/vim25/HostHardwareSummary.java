/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * Holds a host's hardware summary in public fields with plain accessors; unlike the vim25 class,
 * it has no CPU model, NIC count or HBA count.
 */
public class HostHardwareSummary {
    public String vendor;
    public String model;
    public String uuid;
    public long memorySize;
    public int cpuMhz;
    public short numCpuPkgs;
    public short numCpuCores;
    public short numCpuThreads;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    public int getCpuMhz() {
        return cpuMhz;
    }

    public void setCpuMhz(int cpuMhz) {
        this.cpuMhz = cpuMhz;
    }

    public short getNumCpuPkgs() {
        return numCpuPkgs;
    }

    public void setNumCpuPkgs(short numCpuPkgs) {
        this.numCpuPkgs = numCpuPkgs;
    }

    public short getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(short numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public short getNumCpuThreads() {
        return numCpuThreads;
    }

    public void setNumCpuThreads(short numCpuThreads) {
        this.numCpuThreads = numCpuThreads;
    }
}
