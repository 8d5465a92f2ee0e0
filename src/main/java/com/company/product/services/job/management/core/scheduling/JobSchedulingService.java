package com.company.product.services.job.management.core.scheduling;

public class JobSchedulingService {
}
