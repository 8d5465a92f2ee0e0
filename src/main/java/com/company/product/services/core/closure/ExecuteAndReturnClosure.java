package com.company.product.services.core.closure;

/**
 * A piece of work with a result, run by someone else, e.g. inside a transaction. The result type
 * is chosen by the caller.
 */
public interface ExecuteAndReturnClosure {
    <T> T execute() throws Exception;
}
