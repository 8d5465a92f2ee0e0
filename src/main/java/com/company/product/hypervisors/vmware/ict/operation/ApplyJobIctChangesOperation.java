package com.company.product.hypervisors.vmware.ict.operation;

public class ApplyJobIctChangesOperation {
}
