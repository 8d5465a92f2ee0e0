package com.company.product.services.job.management.core;

public class JobService {
}
