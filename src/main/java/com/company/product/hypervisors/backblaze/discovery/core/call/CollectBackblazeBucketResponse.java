/*
 * Immutable result of a bucket collection, holding whether access succeeded, the exception from
 * the access check if any, and the buckets found. All three values are fixed in the constructor,
 * and nothing there ties them together.
 */
package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;

import java.util.List;

public class CollectBackblazeBucketResponse {

    private final boolean accessible;
    private final Throwable accessibilityCheckException;
    /**
     * The list is stored as passed, not copied, so later changes to it by the caller show through
     * getBuckets.
     */
    private final List<BackblazeBucket> buckets;

    public CollectBackblazeBucketResponse(boolean accessible, Throwable accessibilityCheckException, List<BackblazeBucket> buckets) {
        this.accessible = accessible;
        this.accessibilityCheckException = accessibilityCheckException;
        this.buckets = buckets;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public Throwable getAccessibilityCheckException() {
        return accessibilityCheckException;
    }

    public List<BackblazeBucket> getBuckets() {
        return buckets;
    }
}
