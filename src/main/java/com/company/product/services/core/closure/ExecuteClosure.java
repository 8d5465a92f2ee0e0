package com.company.product.services.core.closure;

/**
 * A piece of work run by someone else, e.g. inside a transaction or under another account.
 */
@FunctionalInterface
public interface ExecuteClosure {
    void execute() throws Exception;
}
