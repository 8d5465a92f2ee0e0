/*
 * Carries the result of an S3 accessibility check together with the buckets found, grouped under
 * string region keys in bucketsByRegion. Each BucketInfo pairs an SDK Bucket with whether object
 * lock is supported for it. All fields are final and set only by the constructors, which store the
 * given references unchanged, so callers get back the same map that was passed in.
 */
package com.company.product.hypervisors.aws.discovery.core.util.call;

import com.amazonaws.services.s3.model.Bucket;

import java.util.List;
import java.util.Map;

public class CollectS3EntitiesResponse {
    private final boolean accessible;
    private final Throwable accessibilityCheckException;
    private final Map<String, List<BucketInfo>> bucketsByRegion;

    public boolean isAccessible() {
        return accessible;
    }

    public Throwable getAccessibilityCheckException() {
        return accessibilityCheckException;
    }

    public Map<String, List<BucketInfo>> getBucketsByRegion() {
        return bucketsByRegion;
    }

    public CollectS3EntitiesResponse(boolean accessible,
                                     Throwable accessibilityCheckException,
                                     Map<String, List<BucketInfo>> bucketsByRegion) {
        this.accessible = accessible;
        this.accessibilityCheckException = accessibilityCheckException;
        this.bucketsByRegion = bucketsByRegion;
    }

    /**
     * Read-only pair of a bucket and its object lock flag, built once by its constructor.
     */
    public static class BucketInfo {
        private final Bucket bucket;
        private final boolean objectLockSupported;

        public Bucket getBucket() {
            return bucket;
        }

        public boolean isObjectLockSupported() {
            return objectLockSupported;
        }

        public BucketInfo(Bucket bucket, boolean objectLockSupported) {
            this.bucket = bucket;
            this.objectLockSupported = objectLockSupported;
        }
    }
}
