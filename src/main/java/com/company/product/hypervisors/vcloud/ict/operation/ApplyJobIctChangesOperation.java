package com.company.product.hypervisors.vcloud.ict.operation;

public class ApplyJobIctChangesOperation {
}
