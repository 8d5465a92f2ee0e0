/*
 * Runtime annotation that marks methods for the aspect. It carries the lock reason and chooses
 * between throwing and returning null when the lock is taken.
 */
package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.util.lock.LockingConstants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated method runs at most once at a time per tenant. A call that arrives while another
 * runs does not wait: it throws {@link com.company.product.services.util.lock.LockServiceException},
 * or returns null when throwException is false. {@link RunOneAtATimeAspect} does the locking.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RunOneAtATime {

    /**
     * Passed as the reason of the exclusive lock request.
     */
    LockingConstants.LOCK_REASON reason();

    /**
     * When false, a blocked call returns null, which for a primitive return type fails on
     * unboxing.
     */
    boolean throwException() default true;
}
