/*
 * Stores objects per source and key and lets callers read, renew, take back or drop them; every
 * method acts on the current tenant's data only.
 */
package com.company.product.services.util.ephemeral;

import com.company.product.services.core.annotations.N;

import java.util.List;

/**
 * Keeps objects for a while, per tenant, grouped by source and known by a key. An object lives ttl
 * minutes from when it is stored or last prolonged; then it is removed and its callback is told.
 */
public interface EphemeralDataService {

    /**
     * ttl is in minutes. A null callback means expiry removes the object with no notice, and
     * storing again under the same source and key replaces the earlier entry.
     */
    void store(String source, String key, Object object, int ttl, @N EphemeralCallback callback);

    /**
     * The stored object, or null.
     */
    <T> T get(String source, String key);

    /**
     * The stored object, or null; it gets a full ttl again.
     */
    <T> T getAndProlong(String source, String key);

    /**
     * Removes and returns the stored object, or null, without telling its callback.
     */
    <T> T reclaim(String source, String key);

    <T> List<T> getAll(String source);

    /**
     * Removes every object of the source, without telling the callbacks.
     */
    void removeAll(String source);
}
