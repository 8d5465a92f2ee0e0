package com.company.product.hypervisors.vcloud.discovery.core.services.call;

/**
 * Result of updating the disks of a VM.
 */
public class UpdateVmDisksResponse {

    /**
     * Set only by the constructor; no setters exist.
     */
    private VM_DISKS_WARNING       vmWarning;
    private VM_DISKS_NOT_SUPPORTED vmSupported;
    /**
     * VM update dialog warning state.
     */
    public static enum VM_DISKS_WARNING {
        /**
         * No warning.
         */
        NO_WARNING,
        INDEPENDENT_OR_RDM_PHYSICAL,
        TOO_LARGE_AND_LOW_HOST_VERSION
    }
    /**
     * Whether the VM's disks are supported, and if not, why.
     */
    public static enum VM_DISKS_NOT_SUPPORTED {
        /**
         * Supported.
         */
        SUPPORTED,
        ALL_INDEPENDENT_OR_RDM_PHYSICAL,
        ALL_TOO_LARGE_AND_LOW_HOST_VERSION,
        ONE_DISK_AT_PMEM_DATASTORE;
    }
    /**
     * Takes the supported state first and the warning second. The two are distinct enum types, so
     * swapped arguments won't compile.
     */
    public UpdateVmDisksResponse(VM_DISKS_NOT_SUPPORTED vmSupported, VM_DISKS_WARNING vmWarning) {
        this.vmWarning = vmWarning;
        this.vmSupported = vmSupported;
    }

    /**
     * @return the seriousness of the warning for this attempt.
     */
    public VM_DISKS_WARNING getVmWarning() {
        return vmWarning;
    }
    public VM_DISKS_NOT_SUPPORTED getVmSupported() {
        return vmSupported;
    }
}
