package com.company.product.services.job.run.jobRunner;

public class JobRunnerService {
}
