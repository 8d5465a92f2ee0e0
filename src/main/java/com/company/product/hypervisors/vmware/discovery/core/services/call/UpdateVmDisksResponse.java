/*
 * Reports two disk verdicts for a VM: a support status from VM_DISKS_NOT_SUPPORTED and a warning
 * from VM_DISKS_WARNING. Both are fixed at construction and are read through the getters.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

public class UpdateVmDisksResponse {

    private VM_DISKS_WARNING vmWarning;
    private VM_DISKS_NOT_SUPPORTED vmSupported;

    public enum VM_DISKS_WARNING {
        NO_WARNING,
        INDEPENDENT_OR_RDM_PHYSICAL,
        TOO_LARGE_AND_LOW_HOST_VERSION
    }

    public enum VM_DISKS_NOT_SUPPORTED {
        SUPPORTED,
        ALL_INDEPENDENT_OR_RDM_PHYSICAL,
        ALL_TOO_LARGE_AND_LOW_HOST_VERSION,
        ONE_DISK_AT_PMEM_DATASTORE
    }

    /**
     * The constructor takes the support status first and the warning second, which is the reverse
     * of the field declaration order.
     */
    public UpdateVmDisksResponse(VM_DISKS_NOT_SUPPORTED vmSupported, VM_DISKS_WARNING vmWarning) {
        this.vmWarning = vmWarning;
        this.vmSupported = vmSupported;
    }

    public VM_DISKS_WARNING getVmWarning() {
        return vmWarning;
    }

    public VM_DISKS_NOT_SUPPORTED getVmSupported() {
        return vmSupported;
    }
}
