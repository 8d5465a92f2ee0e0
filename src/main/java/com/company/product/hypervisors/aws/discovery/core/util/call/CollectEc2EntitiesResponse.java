/*
 * Holds the result of an EC2 region accessibility check: whether the region was accessible, and
 * the Throwable the check produced, which the constructor stores as given, null included.
 */
package com.company.product.hypervisors.aws.discovery.core.util.call;

public class CollectEc2EntitiesResponse {
    private boolean accessible;
    private Throwable regionAccessibilityCheckException;

    public CollectEc2EntitiesResponse(boolean accessible, Throwable regionAccessibilityCheckException) {
        this.accessible = accessible;
        this.regionAccessibilityCheckException = regionAccessibilityCheckException;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public Throwable getRegionAccessibilityCheckException() {
        return regionAccessibilityCheckException;
    }
}
