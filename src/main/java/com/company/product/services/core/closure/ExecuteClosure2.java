/*
 * Two-argument callback whose body may throw any checked exception.
 */
package com.company.product.services.core.closure;

/**
 * A callback that receives two values.
 */
@FunctionalInterface
public interface ExecuteClosure2<P1, P2> {
    void execute(P1 param1, P2 param2) throws Exception;
}
