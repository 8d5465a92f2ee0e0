/*
 * Holds one Boolean license flag, set once in the constructor and read through getFree.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

public class TargetHostLicenseState {

    private Boolean isFree;

    public TargetHostLicenseState(Boolean isFree) {
        this.isFree = isFree;
    }

    public Boolean getFree() {
        return isFree;
    }
}
