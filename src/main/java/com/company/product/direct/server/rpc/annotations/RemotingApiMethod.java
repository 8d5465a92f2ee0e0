package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Exposes a method of a {@link RemotingApiAction} bean to remote callers. Methods without it
 * cannot be called through the router.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemotingApiMethod {

    /**
     * In multitenancy mode, whether the method may be called in the master tenant context.
     */
    boolean isMasterTenantAllowed() default false;

    /**
     * In multitenancy mode, whether the method may be called in the context of a tenant.
     */
    boolean isTenantAllowed() default true;

    /**
     * The client sends the call on its own, never batched with other calls.
     */
    boolean disableBuffering() default false;

    /**
     * A returned file is deleted once it has been sent.
     */
    boolean killFile() default false;

    /**
     * The router writes no JSON answer for the call: the method writes the HTTP response itself,
     * or returns the file that the router sends.
     */
    boolean skipResponseWrite() default false;
}
