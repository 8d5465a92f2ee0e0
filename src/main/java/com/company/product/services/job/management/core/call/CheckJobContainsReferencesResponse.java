/*
 * Result of a reference check: whether references were found, plus the list of locations. Both are
 * set in the constructor, and the list is stored as passed, so it may be null.
 */
package com.company.product.services.job.management.core.call;

import java.util.List;

public class CheckJobContainsReferencesResponse {
    private boolean containsReferences;
    private List<String> locations;

    public CheckJobContainsReferencesResponse(boolean containsReferences, List<String> locations) {
        this.containsReferences = containsReferences;
        this.locations = locations;
    }

    public boolean isContainsReferences() {
        return containsReferences;
    }

    public List<String> getLocations() {
        return locations;
    }
}
