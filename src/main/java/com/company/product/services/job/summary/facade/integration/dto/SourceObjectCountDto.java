/*
 * Read-only pair of counts, VMs and VM templates, fixed in the constructor; with no setters, a
 * changed count needs a new instance.
 */
package com.company.product.services.job.summary.facade.integration.dto;

public class SourceObjectCountDto {
    private int vmCount;
    private int vmTemplateCount;

    public SourceObjectCountDto(int vmCount, int vmTemplateCount) {
        this.vmCount = vmCount;
        this.vmTemplateCount = vmTemplateCount;
    }

    public int getVmCount() {
        return vmCount;
    }

    public int getVmTemplateCount() {
        return vmTemplateCount;
    }
}
