/*
 * Single-method interface, so a lambda can stand for the callback.
 */
package com.company.product.services.core.dao;

/**
 * Receives the entities of a query one by one, while their session is open.
 */
@FunctionalInterface
public interface IteratorCallback<T> {
    void process(T item);
}
