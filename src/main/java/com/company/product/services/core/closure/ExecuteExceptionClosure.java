/*
 * Limits the checked exceptions to E, so callers need to handle only E.
 */
package com.company.product.services.core.closure;

/**
 * A piece of work that may only throw the given exception type.
 */
@FunctionalInterface
public interface ExecuteExceptionClosure<E extends Throwable> {
    void execute() throws E;
}
