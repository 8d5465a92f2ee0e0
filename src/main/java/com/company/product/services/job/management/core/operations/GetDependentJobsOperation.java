package com.company.product.services.job.management.core.operations;

public class GetDependentJobsOperation {
}
