package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

public class AbstractDataCopyVmware {
}
