/*
 * Sets the thread's tenant identifier to the master tenant "0" for each call of an annotated
 * method. Highest precedence makes this the outermost advice, so all other advice already sees the
 * master tenant.
 */
package com.company.product.services.authentication.runas.instrumentation;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Runs methods annotated with {@link RunAsMasterTenant} in the master tenant and puts the previous
 * tenant back afterwards. Runs before the transaction advice, so the transaction opens in the master tenant.
 */
@Component
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE)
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
