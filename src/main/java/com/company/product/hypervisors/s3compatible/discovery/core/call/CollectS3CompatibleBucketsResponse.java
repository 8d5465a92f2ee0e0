package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.amazonaws.services.s3.model.Bucket;

import java.util.List;
import java.util.Map;

//Represents the result of interaction between product and the target system during the refresh (collection) step
//Provides information about accessibility of the system (uses exception if it's not accessible)
//Also list of collected buckets/containers
public class CollectS3CompatibleBucketsResponse {

    /**
     * Together with accessibilityCheckException this reports whether the target system could be
     * reached during collection.
     */
    private boolean accessible;
    /**
     * Holds the failure seen while checking access. The constructor does not check that it is set
     * only when accessible is false.
     */
    private Throwable accessibilityCheckException;
    private Map<String, List<Bucket>> buckets;
    private List<Bucket> allBuckets;

    /**
     * Map and list are stored by reference, not copied, so later changes by the caller show
     * through the getters.
     */
    public CollectS3CompatibleBucketsResponse(boolean accessible, Throwable accessibilityCheckException, Map<String, List<Bucket>> buckets, List<Bucket> allBuckets) {
        this.accessible = accessible;
        this.accessibilityCheckException = accessibilityCheckException;
        this.buckets = buckets;
        this.allBuckets = allBuckets;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public Throwable getAccessibilityCheckException() {
        return accessibilityCheckException;
    }

    public Map<String, List<Bucket>> getBuckets() {
        return buckets;
    }

    public List<Bucket> getAllBuckets() {
        return allBuckets;
    }

}
