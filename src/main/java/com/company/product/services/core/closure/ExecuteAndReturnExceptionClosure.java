package com.company.product.services.core.closure;

/**
 * A piece of work with a result that may only throw the given exception type. The result type is
 * chosen by the caller.
 */
public interface ExecuteAndReturnExceptionClosure<E extends Throwable> {
    <T> T execute() throws E;
}
