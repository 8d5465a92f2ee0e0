package com.company.product.services.authentication.runas.instrumentation;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * Runs methods annotated with {@link RunAsMasterTenant} in the master tenant and puts the previous
 * tenant back afterwards.
 */
@Component
@Aspect
public class RunAsMasterTenantAspect {

    @Around("@annotation(com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant)")
    public Object runAsMasterTenant(ProceedingJoinPoint joinPoint) throws Throwable {
        String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        try {
            MultitenancyInfoService.setTenantIdentifier("0");
            return joinPoint.proceed();
        } finally {
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
        }
    }
}
