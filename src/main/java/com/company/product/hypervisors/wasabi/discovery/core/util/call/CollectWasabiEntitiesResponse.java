/*
 * Carries the outcome of a Wasabi collection call: whether access succeeded, the exception from
 * that check if there was one, and the buckets grouped by a region string.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util.call;

import com.amazonaws.services.s3.model.Bucket;

import java.util.List;
import java.util.Map;

public class CollectWasabiEntitiesResponse {
    private boolean accessible;
    private Throwable accessibilityCheckException;
    /**
     * Package-private, unlike the other fields, so code in this package can read or replace it
     * directly. The constructor and getter pass the same map reference along without copying.
     */
    Map<String, List<Bucket>> bucketsByRegion;

    public CollectWasabiEntitiesResponse(boolean accessible, Throwable accessibilityCheckException, Map<String, List<Bucket>> bucketsByRegion) {
        this.accessible = accessible;
        this.accessibilityCheckException = accessibilityCheckException;
        this.bucketsByRegion = bucketsByRegion;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public Throwable getAccessibilityCheckException() {
            return accessibilityCheckException;
    }

    public Map<String, List<Bucket>> getBucketsByRegion() {
        return bucketsByRegion;
    }
}
