/*
 * Names the item uuids to lock in one call; the varargs array is stored as given, without a copy.
 */
package com.company.product.api.plugin.factory.services.lock.call;

public class LockRequest {

    private final String[] items;

    public LockRequest(String... items) {
        this.items = items;
    }

    public String[] getItems() {
        return items;
    }
}
