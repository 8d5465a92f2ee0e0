/*
 * Lets work that throws checked exceptions run wherever the standard Runnable is expected.
 */
package com.company.product.services.core.closure;

/**
 * A piece of work run by someone else, e.g. inside a transaction or under another account. As a
 * Runnable it hands a checked exception of execute() on wrapped in a RuntimeException.
 */
@FunctionalInterface
public interface ExecuteClosure extends Runnable {
    void execute() throws Exception;

    @Override
    default void run() {
        try {
            execute();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
