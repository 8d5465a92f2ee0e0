/*
 * Holds two counts, one of VMs and one of VM templates. The constructor sets both, and the setters
 * can change either one afterwards; there is no no-argument constructor.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

public class CountVmTypesResponse {
    private int vmCount;
    private int vmTemplateCount;

    public int getVmCount() {
        return vmCount;
    }

    public int getVmTemplateCount() {
        return vmTemplateCount;
    }

    public void setVmCount(int vmCount) {
        this.vmCount = vmCount;
    }

    public void setVmTemplateCount(int vmTemplateCount) {
        this.vmTemplateCount = vmTemplateCount;
    }

    /**
     * Argument order is the VM count first, then the template count.
     */
    public CountVmTypesResponse(int vmCount, int vmTemplateCount) {
        this.vmCount = vmCount;
        this.vmTemplateCount = vmTemplateCount;
    }
}
