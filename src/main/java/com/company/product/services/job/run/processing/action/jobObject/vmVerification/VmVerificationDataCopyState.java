/*
 * Holds one string, the identifier of a created virtual machine, which the constructor fixes and
 * the getter only reads back, as no setter exists.
 */
package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

public class VmVerificationDataCopyState {

    private String createdVirtualMachineIdentifier;

    // Constructors -------------------------------------------------

    public VmVerificationDataCopyState (String createdVirtualMachineIdentifier) {
        this.createdVirtualMachineIdentifier = createdVirtualMachineIdentifier;
    }

    // Public -------------------------------------------------------

    public String getCreatedVirtualMachineIdentifier () {
        return createdVirtualMachineIdentifier;
    }

}
