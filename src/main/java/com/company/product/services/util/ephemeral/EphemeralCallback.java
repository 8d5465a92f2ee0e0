/*
 * Hooks an expiry sweep uses on an object whose time is up: first it asks whether to keep the
 * object, then it reports a removal.
 */
package com.company.product.services.util.ephemeral;

/**
 * Told about a stored object whose time is up.
 */
public interface EphemeralCallback {

    /**
     * Whether the object should live on for another ttl instead of being removed.
     */
    default boolean shouldProlong(Object object) {
        // By default no object outlives its ttl.
        return false;
    }

    /**
     * The object was removed because its time was up.
     */
    void onAfterRemove(Object object);
}
