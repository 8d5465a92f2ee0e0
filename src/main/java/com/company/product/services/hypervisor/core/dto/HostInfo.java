package com.company.product.services.hypervisor.core.dto;

/**
 * Collects per-host figures: a hardware version string, socket and VM counts, a separate pair of
 * socket and VM counts suffixed ForRtr, and a VM template count. The setters chain by returning
 * this. toString prints every field on its own line. No count is checked against another, so the
 * ForRtr values are independent of the plain ones.
 */
public class HostInfo {

    private String hwVersion;
    /**
     * The int counts default to 0 and hwVersion defaults to null, so an unset field reads as 0 or
     * prints as "null".
     */
    private int socketCount;
    private int vmCount;
    private int socketCountForRtr;
    private int vmCountForRtr;
    private int vmTemplateCount;

    public String getHwVersion() {
        return hwVersion;
    }

    public HostInfo setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public int getSocketCount() {
        return socketCount;
    }

    public HostInfo setSocketCount(int socketCount) {
        this.socketCount = socketCount;
        return this;
    }

    public int getVmCount() {
        return vmCount;
    }

    public HostInfo setVmCount(int vmCount) {
        this.vmCount = vmCount;
        return this;
    }

    public int getVmTemplateCount() {
        return vmTemplateCount;
    }

    public HostInfo setVmTemplateCount(int vmTemplateCount) {
        this.vmTemplateCount = vmTemplateCount;
        return this;
    }

    public int getSocketCountForRtr() {
        return socketCountForRtr;
    }

    public HostInfo setSocketCountForRtr(int socketCountForRtr) {
        this.socketCountForRtr = socketCountForRtr;
        return this;
    }

    public int getVmCountForRtr() {
        return vmCountForRtr;
    }

    public HostInfo setVmCountForRtr(int vmCountForRtr) {
        this.vmCountForRtr = vmCountForRtr;
        return this;
    }

    @Override
    public String toString() {
        return "HostInfo{\n" +
                " hwVersion=" + hwVersion + ",\n" +
                " socketCount=" + socketCount + ",\n" +
                " vmCount=" + vmCount + ",\n" +
                " socketCountForRtr=" + socketCountForRtr + ",\n" +
                " vmCountForRtr=" + vmCountForRtr + ",\n" +
                " vmTemplateCount=" + vmTemplateCount + "}";
    }
}
