/*
 * Holds a count of virtual machines and a separate count of VM templates, set through the
 * constructor or setters.
 */
package com.company.product.services.backup.core.call;

public class CountVmTypesResponse {

    private int vmCount;
    private int vmTemplateCount;

    public int getVmCount() {
        return vmCount;
    }

    public int getVmTemplateCount() {
        return vmTemplateCount;
    }

    /**
     * Unlike most classes here, these setters return void, so they cannot be chained.
     */
    public void setVmCount(int vmCount) {
        this.vmCount = vmCount;
    }

    public void setVmTemplateCount(int vmTemplateCount) {
        this.vmTemplateCount = vmTemplateCount;
    }

    public CountVmTypesResponse(int vmCount, int vmTemplateCount) {
        this.vmCount = vmCount;
        this.vmTemplateCount = vmTemplateCount;
    }

}
