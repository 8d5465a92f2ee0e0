/*
 * Holds the result of a tenant reference check as two lists, referenced VIDs and locations, which
 * are set only through the constructor.
 */
package com.company.product.services.multitenancy.fencing.call;

import java.util.Collections;
import java.util.List;

public class CheckTenantContainsReferencesResponse {
    private List<String> referencedVids;
    private List<String> locations;

    /**
     * Collections.emptyList gives immutable lists, so adding to the lists of this instance throws
     * UnsupportedOperationException.
     */
    public static CheckTenantContainsReferencesResponse empty() {
        return new CheckTenantContainsReferencesResponse(Collections.emptyList(), Collections.emptyList());
    }

    public CheckTenantContainsReferencesResponse(List<String> referencedVids, List<String> locations) {
        this.referencedVids = referencedVids;
        this.locations = locations;
    }

    public List<String> getReferencedVids() {
        return referencedVids;
    }
    public List<String> getLocations() {
        return locations;
    }
}
