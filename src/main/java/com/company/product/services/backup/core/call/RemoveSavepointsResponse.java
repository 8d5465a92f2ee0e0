/*
 * Carries the uuids reported as removed, as a Collection of strings. It is null until
 * setRemovedUuids is called, which returns this.
 */
package com.company.product.services.backup.core.call;

import java.util.Collection;

public class RemoveSavepointsResponse {

    private Collection<String> removedUuids;

    public Collection<String> getRemovedUuids() {
        return removedUuids;
    }

    public RemoveSavepointsResponse setRemovedUuids(Collection<String> removedUuids) {
        this.removedUuids = removedUuids;
        return this;
    }
}
