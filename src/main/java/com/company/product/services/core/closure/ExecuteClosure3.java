/*
 * Three-argument callback whose body may throw any checked exception.
 */
package com.company.product.services.core.closure;

/**
 * A callback that receives three values.
 */
@FunctionalInterface
public interface ExecuteClosure3<P1, P2, P3> {
    void execute(P1 param1, P2 param2, P3 param3) throws Exception;
}
