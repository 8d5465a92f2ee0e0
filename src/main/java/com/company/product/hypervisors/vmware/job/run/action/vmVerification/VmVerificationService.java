package com.company.product.hypervisors.vmware.job.run.action.vmVerification;

public class VmVerificationService {
}
