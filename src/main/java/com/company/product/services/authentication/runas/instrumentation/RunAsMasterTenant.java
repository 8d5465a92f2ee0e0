package com.company.product.services.authentication.runas.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated method runs in the master tenant ("0"); the authentication stays as it is.
 * {@link RunAsMasterTenantAspect} switches the tenant around the call.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RunAsMasterTenant {
}
