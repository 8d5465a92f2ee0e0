package com.company.product.services.job.management.facade.security;

public class JobSecurityCheckService {
}
