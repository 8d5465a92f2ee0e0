/*
 * One-argument callback that, unlike a plain Consumer, may throw checked exceptions.
 */
package com.company.product.services.core.closure;

/**
 * A piece of work run by someone else for each object it hands over.
 */
@FunctionalInterface
public interface ExecuteParamClosure<P> {
    void execute(P param) throws Exception;
}
