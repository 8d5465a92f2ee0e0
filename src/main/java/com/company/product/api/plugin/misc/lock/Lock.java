/*
 * Callers pair lock, which may fail with LockException, with unlock.
 */
package com.company.product.api.plugin.misc.lock;

/**
 * A host-side lock a plugin takes around work that must not run concurrently.
 */
public interface Lock {

    void lock() throws LockException;

    void unlock();
}
